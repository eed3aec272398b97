/*
 * Checks the pixel selector on a DrawingScreen. A sketch layer is partly painted blue, the
 * selector is shown with a callback, and a drag that ends over blue must report blue, hide the
 * selector and leave the layer untouched.
 */
package com.dalnono.dalrotec.views;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.dalnono.dalrotec.SketchLayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import panels.DrawingScreen;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w500dp-h800dp")
public class PixelSelectorViewTest {

    @Test
    public void returnsTheColourUnderTheTouchAndHides() {
        DrawingScreen screen = new DrawingScreen();
        SketchLayer layer = screen.add(new SketchLayer(DrawingScreen.SIZE, DrawingScreen.SIZE));
        Canvas canvas = new Canvas(layer.getBitmap());
        canvas.clipRect(0, 0, 150, 300);
        // The clip limits the fill to x 0 to 150 and y 0 to 300, so (100, 100) is blue and (200,
        // 100) stays transparent.
        canvas.drawColor(Color.BLUE);

        int[] picked = {0};
        // As DrawingFragment.showPixelSelector shows it.
        screen.pixelSelector.show(color -> picked[0] = color, Color.WHITE);
        screen.idle();
        // The drag starts outside the blue area and moves into it, so the reported blue comes from
        // the later position, not from the down point.
        screen.touch(MotionEvent.ACTION_DOWN, 200, 100);
        screen.touch(MotionEvent.ACTION_MOVE, 100, 100);
        assertEquals(View.VISIBLE, screen.pixelSelector.getVisibility());
        screen.touch(MotionEvent.ACTION_UP, 100, 100);

        assertEquals(Color.BLUE, picked[0]);
        assertEquals(View.GONE, screen.pixelSelector.getVisibility());
        // The touch went to the picker, not into a stroke on the layer.
        assertEquals(0, layer.getBitmap().getPixel(200, 100));
    }
}
