/*
 * Drives the drawing tools through the objects the drawing screen joins. setUp wires a
 * DrawingEngine's tool manager and a LayerView to one selected SketchLayer, whose edits are
 * recorded into an EditHistory. Each test picks a tool, feeds synthetic touches to the view, then
 * reads pixels from the layer's bitmap. undo and redo pop an action, let its owner apply it, and
 * push the result onto the opposite stack. fillModes and transformModes count how often the layer
 * signals that a touch started a fill or a selection transform.
 */
package com.dalnono.dalrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.dalnono.dalrotec.drawingtools.DrawingEngine;
import com.dalnono.dalrotec.drawingtools.ToolManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The drawing tools as the drawing screen joins them: a LayerView with the engine, a selected
 * SketchLayer recording into an EditHistory, touches sent to the view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DrawingToolsTest {
    /**
     * This is the width and height in pixels of both the engine and the layer, and also the row
     * stride used by pixels().
     */
    private static final int SIZE = 100;

    private final EditHistory history = new EditHistory();
    private ToolManager tools;
    private LayerView layerView;
    private SketchLayer layer;
    /**
     * Counts how often the layer signalled fill mode; the bucket test expects exactly one after
     * its tap.
     */
    private int fillModes;
    private int transformModes;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        DrawingEngine engine = new DrawingEngine(context, SIZE, SIZE);
        tools = engine.getBrush();
        layerView = new LayerView(context, null);
        layerView.setDrawingFacade(engine);
        layer = new SketchLayer(SIZE, SIZE);
        // Every edit the layer records is added to history, which is what undo() pops from.
        layer.setHistoryListener(history::addAction);
        layer.setFillModeListener(() -> fillModes++);
        layer.setTransformModeListener(() -> transformModes++);
        List<DrawableItem> layers = new ArrayList<>();
        layers.add(layer);
        layerView.setLayers(layers);
        // The layer is selected so that touches sent to the view draw on it.
        layerView.getLayers().setSelected(layer);
        // Red is the colour that every stroke assertion checks for.
        tools.setColor(Color.RED);
    }

    /**
     * Takes x,y pairs: the first pair is sent as DOWN, the last as UP, and any pairs between as
     * MOVE, all with one timestamp. Two equal pairs, as in touch(50, 50, 50, 50), make a tap at
     * one point.
     */
    private void touch(float... xy) {
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // The meta state is 0, and each event is recycled after dispatch because obtain takes
            // it from a shared pool.
            MotionEvent event = MotionEvent.obtain(time, time, action, xy[i], xy[i + 1], 0);
            layerView.onTouchEvent(event);
            event.recycle();
        }
    }

    private void use(int tool, float size, float opacity) {
        tools.setType(tool);
        tools.setSize(size);
        tools.setOpacity(opacity);
    }

    // The undo and redo buttons of the drawing screen.
    private void undo() {
        // Whatever the owner returns from applying the action is kept as the redo entry; redo
        // mirrors this back onto the undo stack.
        EditHistory.HistoryAction action = history.popUndoAction();
        history.addRedoAction(action.getOwner().applyAction(action));
    }

    private void redo() {
        EditHistory.HistoryAction action = history.popRedoAction();
        history.addUndoAction(action.getOwner().applyAction(action));
    }

    private int pixel(int x, int y) {
        return layer.getBitmap().getPixel(x, y);
    }

    private int[] pixels() {
        int[] pixels = new int[SIZE * SIZE];
        layer.getBitmap().getPixels(pixels, 0, SIZE, 0, 0, SIZE, SIZE);
        return pixels;
    }

    /**
     * Counts every pixel with a non-zero alpha, that is, every pixel some tool has left a mark on.
     */
    private int painted() {
        int count = 0;
        for (int p : pixels()) if (Color.alpha(p) != 0) count++;
        return count;
    }

    private void lasso() {
        // Uses type 1001 at size 0 and full opacity, and traces a closed square from (30,30) to
        // (70,70) and back to its start.
        use(1001, 0, 1);
        touch(30, 30, 70, 30, 70, 70, 30, 70, 30, 30);
    }

    @Test
    public void eachToolDrawsItsOwnStrokeInTheColourAndUndoRemovesIt() {
        int[] ids = {0, 1, 2, 3, 4, 5, 6, 101, 102};
        List<int[]> strokes = new ArrayList<>();
        for (int id : ids) {
            // Every tool draws the same three-point path at size 0.4 and full opacity, so the
            // resulting bitmaps can differ only by tool.
            use(id, 0.4f, 1);
            touch(20, 40, 45, 60, 80, 50);
            int[] stroke = pixels();
            for (int p : stroke) {
                // Pixels with alpha 128 or less are skipped, so faint edge pixels are not held to
                // the red thresholds.
                if (Color.alpha(p) > 128) {
                    assertTrue(Color.red(p) > 240 && Color.green(p) < 16 && Color.blue(p) < 16);
                }
            }
            // No two tools may leave identical bitmaps.
            for (int[] other : strokes) assertFalse("tool " + id, Arrays.equals(stroke, other));
            strokes.add(stroke);
            // Undoing empties the layer before the next tool draws, so each stroke is captured and
            // compared on its own.
            undo();
            assertEquals("tool " + id, 0, painted());
        }
    }

    @Test
    public void sizeAndOpacityShapeTheStroke() {
        // Draws the same line along y=50 twice, first at size 0.1 and full opacity, then at size
        // 0.5 and opacity 0.5. The wider stroke must paint more than twice as many pixels, and the
        // alpha at the line's middle drops from 255 to 127, which is 255 × 0.5 rounded down.
        use(102, 0.1f, 1);
        touch(20, 50, 80, 50);
        int thin = painted();
        assertEquals(255, Color.alpha(pixel(50, 50)));
        undo();

        use(102, 0.5f, 0.5f);
        touch(20, 50, 80, 50);
        assertTrue(painted() > 2 * thin);
        assertEquals(127, Color.alpha(pixel(50, 50)));
    }

    @Test
    public void eraserClearsUndoRestoresAndRedoRepeats() {
        // A red horizontal stroke is crossed vertically at x=50 with type 100, which clears the
        // crossing point while (25,50) stays red. Undo and redo then toggle only that second
        // stroke.
        use(102, 0.3f, 1);
        touch(20, 50, 80, 50);
        use(100, 0.2f, 1);
        touch(50, 20, 50, 80);
        assertEquals(0, pixel(50, 50));
        assertEquals(Color.RED, pixel(25, 50));

        undo();
        assertEquals(Color.RED, pixel(50, 50));
        redo();
        assertEquals(0, pixel(50, 50));
        assertEquals(Color.RED, pixel(25, 50));
    }

    @Test
    public void bucketFillsOnlyTheClosedRegionTouched() {
        use(102, 0.1f, 1);
        // A thin closed square outline from (20,20) to (80,80) bounds the region the fill must
        // stay inside.
        touch(20, 20, 80, 20, 80, 80, 20, 80, 20, 20);
        // A tap with type 1000 at the centre starts fill mode instead of painting, which the
        // listener counter shows.
        tools.setType(1000);
        touch(50, 50, 50, 50);
        assertEquals(1, fillModes);

        // What the fill editor does: colour the fill, then apply it.
        tools.setFillTarget(null, Color.BLUE);
        layer.exitFillMode(true);
        assertEquals(Color.BLUE, pixel(50, 50));
        // (24,76) lies just inside a corner, so the fill reaches the outline. (20,50) lies on the
        // outline and stays red, while (10,50) and (90,90) lie outside and stay transparent.
        assertEquals(Color.BLUE, pixel(24, 76));
        assertEquals(Color.RED, pixel(20, 50));
        assertEquals(0, pixel(10, 50));
        assertEquals(0, pixel(90, 90));
    }

    @Test
    public void lassoCopiesDeletesAndInvertsTheSelection() {
        use(102, 0.2f, 1);
        // Makes two taps: one dot at the centre inside the lasso square, and one at (10,10)
        // outside it.
        touch(50, 50, 50, 50);
        touch(10, 10, 10, 10);
        lasso();
        assertEquals(1, transformModes);

        int[] offset = new int[2];
        Bitmap copy = layer.copySelection(offset);
        assertNotNull(copy);
        // The copy is cropped to the painted bounds, so its offset is the top-left corner of the
        // centre dot, a few pixels up and left of (50,50) for a 0.2 brush.
        assertTrue(offset[0] > 40 && offset[0] < 50 && offset[1] > 40 && offset[1] < 50);
        assertEquals(Color.RED, copy.getPixel(50 - offset[0], 50 - offset[1]));
        // Copying leaves the layer unchanged.
        assertEquals(Color.RED, pixel(50, 50));

        // With erasing set, cutSelection takes what lies outside the lasso. The dot at (10,10)
        // moves into the returned bitmap and off the layer, while the centre dot stays.
        layer.setErasing(true);
        Bitmap outside = layer.cutSelection(offset);
        assertEquals(Color.RED, outside.getPixel(10 - offset[0], 10 - offset[1]));
        assertEquals(0, pixel(10, 10));
        assertEquals(Color.RED, pixel(50, 50));

        layer.setErasing(false);
        // deleteSelection is recorded in the history, so a single undo brings the centre dot back.
        layer.deleteSelection();
        assertEquals(0, pixel(50, 50));
        undo();
        assertEquals(Color.RED, pixel(50, 50));
    }

    @Test
    public void lassoCutFindsTheBoundsOfAnEmptyLayerAndOfOnePixel() {
        // A lasso over an empty layer finds no painted bounds, so copySelection returns null.
        lasso();
        assertNull(layer.copySelection(new int[2]));

        // A pixel set directly on the bitmap, without a tool, still counts: the cut is 1×1 at
        // offset (40,45), and the pixel leaves the layer.
        layer.getBitmap().setPixel(40, 45, Color.GREEN);
        lasso();
        int[] offset = new int[2];
        Bitmap cut = layer.cutSelection(offset);
        assertEquals(1, cut.getWidth());
        assertEquals(1, cut.getHeight());
        assertEquals(40, offset[0]);
        assertEquals(45, offset[1]);
        assertEquals(Color.GREEN, cut.getPixel(0, 0));
        assertEquals(0, pixel(40, 45));
    }

    @Test
    public void brushPreviewShowsTheCurrentTool() {
        BrushPreview preview = new BrushPreview(RuntimeEnvironment.getApplication(), null);
        // Layout gives the preview its 200×60 size before drawing, so its centre is (100,30).
        preview.layout(0, 0, 200, 60);
        preview.setDrawingTools(tools);
        Bitmap pen = Bitmap.createBitmap(200, 60, Bitmap.Config.ARGB_8888);
        use(102, 0.3f, 1);
        preview.draw(new Canvas(pen));
        assertEquals(Color.RED, pen.getPixel(100, 30));

        Bitmap eraser = Bitmap.createBitmap(200, 60, Bitmap.Config.ARGB_8888);
        // After only a type change, the same preview leaves its centre transparent and draws light
        // grey in a corner, so it follows the tool manager without another setDrawingTools call.
        tools.setType(100);
        preview.draw(new Canvas(eraser));
        assertEquals(0, eraser.getPixel(100, 30));
        assertEquals(Color.LTGRAY, eraser.getPixel(2, 2));
    }
}
