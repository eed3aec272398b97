/*
 * Robolectric tests that open each layer editor panel over a fresh DrawingScreen and drive it with
 * touches, seek-bar changes and button clicks. Each test adds a layer, calls startEditing and
 * creates the panel in top0, where the click and seek helpers look up the controls. The shared
 * listener stores the approval flag and finishes editing with it. After apply or cancel, the
 * layer's getters therefore show what the panel kept or undid.
 */
package panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.dalnono.dalrotec.BitmapItem;
import com.dalnono.dalrotec.R;
import com.dalnono.dalrotec.SketchLayer;
import com.dalnono.dalrotec.TextLayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.shape.ResizableShape;

/**
 * Each panel opened as DrawingFragment.openLayerEditor opens it; the listener is onToolResult.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w500dp-h800dp")
public class LayerPanelsTest {
    /**
     * A second finger going down: the action is ACTION_POINTER_DOWN, with pointer index 1 placed
     * in the index bits.
     */
    private static final int POINTER_1_DOWN = MotionEvent.ACTION_POINTER_DOWN
            | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    private DrawingScreen screen;
    /**
     * Stays null until the panel reports a result; assertTrue and assertFalse unbox it, so they
     * only pass once the listener has run.
     */
    private Boolean approved;
    private final LayerEditor.ResultListener listener = (ok, layer, result) -> {
        approved = ok;
        layer.finishEditing(ok);
    };

    @Before
    public void setUp() {
        screen = new DrawingScreen();
    }

    private void click(int id) {
        // Looks only in top0, because every panel in this class is created there.
        screen.top0.findViewById(id).performClick();
    }

    private void seek(int id, int progress) {
        ((SeekBar) screen.top0.findViewById(id)).setProgress(progress);
    }

    // A 100x60 image, centred by the layer at (100, 120), in editing mode.
    private BitmapItem editedImage() {
        Bitmap bitmap = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // The layer spans the whole 300 by 300 sketch, while its bitmap is only 100 by 60.
        BitmapItem item = new BitmapItem(DrawingScreen.SIZE, DrawingScreen.SIZE);
        item.setBitmap(bitmap);
        screen.add(item);
        item.startEditing();
        return item;
    }

    @Test
    public void imagePanelTransformsAndAdjustsAndApplyKeepsIt() {
        BitmapItem item = editedImage();
        LayerEditor panel = ImageToolPanel.create(item, screen.top0, listener);

        // The drag moves the pointer by (30, 10), so the expected 130 for both coordinates comes
        // from the start (100, 120) plus 30 and plus 10.
        screen.drag(150, 150, 180, 160);
        assertEquals(130, item.getPositionX(), 0.01);
        assertEquals(130, item.getPositionY(), 0.01);

        // The first finger stays at (110, 150) while the second moves from (290, 150) to (400,
        // 260). The gap grows from 180 to about 310, and the line between the fingers turns, so
        // scale and rotation are both expected to change.
        screen.touch(MotionEvent.ACTION_DOWN, 110, 150);
        screen.touch(POINTER_1_DOWN, 110, 150, 290, 150);
        screen.touch(MotionEvent.ACTION_MOVE, 110, 150, 290, 200);
        screen.touch(MotionEvent.ACTION_MOVE, 110, 150, 290, 260);
        screen.touch(MotionEvent.ACTION_MOVE, 110, 150, 340, 260);
        screen.touch(MotionEvent.ACTION_MOVE, 110, 150, 400, 260);
        screen.touch(MotionEvent.ACTION_UP, 110, 150);
        assertTrue(item.getScale() > 1.05f);
        // With a delta of 1, the rotation must differ from 0 by more than one.
        assertNotEquals(0f, item.getRotation(), 1f);

        click(R.id.flip_horizontal);
        click(R.id.flip_vertical);
        seek(R.id.hue, 90);
        seek(R.id.saturation, 150);
        seek(R.id.brightness, 150);
        // Not every control reads back its seek position: brightness 150 reads 50, contrast 50
        // reads -50 and temperature 120 reads 20, each 100 lower. Hue and saturation read back as
        // set, and opacity 40 reads 0.4.
        seek(R.id.contrast, 50);
        seek(R.id.temperature, 120);
        seek(R.id.opacity, 40);
        click(R.id.apply);

        assertTrue(approved);
        assertTrue(panel.isClosed());
        // Closing the panel is expected to leave top0 without children.
        assertEquals(0, screen.top0.getChildCount());
        assertTrue(item.isMirrorX());
        assertTrue(item.isMirrorY());
        assertEquals(90, item.getHue());
        assertEquals(150, item.getSaturation());
        assertEquals(50, item.getBrightness());
        assertEquals(-50, item.getContrast());
        assertEquals(20, item.getTemperature());
        assertEquals(0.4f, item.getOpacity(), 0.001);
    }

    @Test
    public void imagePanelCancelRestoresTheLayer() {
        BitmapItem item = editedImage();
        ImageToolPanel.create(item, screen.top0, listener);
        screen.drag(150, 150, 180, 160);
        click(R.id.flip_horizontal);
        seek(R.id.hue, 90);
        seek(R.id.opacity, 40);
        // After a move, a flip and two seeks, cancel is expected to restore the start state:
        // position (100, 120), no mirror, hue 0 and full opacity.
        click(R.id.cancel);

        assertFalse(approved);
        assertEquals(100, item.getPositionX(), 0.01);
        assertEquals(120, item.getPositionY(), 0.01);
        assertFalse(item.isMirrorX());
        assertEquals(0, item.getHue());
        assertEquals(1f, item.getOpacity(), 0.001);
    }

    @Test
    public void sketchPanelMovesAndFlipsThePixels() {
        SketchLayer layer = screen.add(new SketchLayer(DrawingScreen.SIZE, DrawingScreen.SIZE));
        // A new Canvas is made for each block because clipRect narrows that canvas for the rest of
        // its drawing. Red fills x 10 to 30 and blue fills x 30 to 50, both over y 10 to 20.
        Canvas canvas = new Canvas(layer.getBitmap());
        canvas.clipRect(10, 10, 30, 20);
        canvas.drawColor(Color.RED);
        canvas = new Canvas(layer.getBitmap());
        canvas.clipRect(30, 10, 50, 20);
        canvas.drawColor(Color.BLUE);
        layer.startEditing();
        SketchToolPanel.create(layer, screen.top0, listener);

        // The drag moves the pixels by (100, 100), giving red at x 110 to 130 and blue at 130 to
        // 150. The flip then swaps them, so blue lies under (115, 115), red under (145, 115), and
        // the old place at (15, 15) reads 0.
        screen.drag(20, 15, 120, 115);
        click(R.id.flip_horizontal);
        click(R.id.apply);

        Bitmap pixels = layer.getBitmap();
        assertEquals(0, pixels.getPixel(15, 15));
        assertEquals(Color.BLUE, pixels.getPixel(115, 115));
        assertEquals(Color.RED, pixels.getPixel(145, 115));
    }

    @Test
    public void textPanelHandsOnItsButtonsAndSetsTextAndFont() {
        TextLayer layer = screen.add(new TextLayer(DrawingScreen.SIZE, DrawingScreen.SIZE));
        layer.startEditing();
        // One counter per callback: each of the three buttons is expected to raise only its own
        // counter, once.
        int[] clicks = new int[3];
        TextToolPanel panel = TextToolPanel.create(layer, screen.top0, listener,
                v -> clicks[0]++, v -> clicks[1]++, v -> clicks[2]++);
        click(R.id.edit_text_button);
        click(R.id.font);
        click(R.id.color);
        assertEquals("[1, 1, 1]", java.util.Arrays.toString(clicks));

        panel.setText("Hello");
        panel.setFont("serif", Typeface.BOLD);
        click(R.id.apply);
        assertEquals("Hello", layer.getText());
        assertEquals("serif", layer.getFontFamily());
        assertEquals(Typeface.BOLD, layer.getFontStyle());
    }

    @Test
    public void shapePanelSwitchesStrokeAndItsHandleResizes() {
        // As the drag assumes, the handle sits at (150, 75). Moving it 50 to the right is expected
        // to grow the width from 100 to 150 and leave the height at 50.
        ResizableShape shape = new ResizableShape(DrawingScreen.SIZE, DrawingScreen.SIZE);
        shape.setShapeType(ResizableShape.RECTANGLE);
        shape.setSize(100, 50);
        shape.setPosition(50, 50);
        screen.add(shape);
        shape.startEditing();
        int[] colorClicks = new int[1];
        ShapeToolPanel.create(screen.top0, shape, listener, v -> colorClicks[0]++);

        // The start state is read rather than assumed, so the test holds whatever the default is;
        // one click must invert it, and apply must keep the inverted value.
        boolean stroke = shape.isStroke();
        click(R.id.stroke);
        assertEquals(!stroke, shape.isStroke());
        click(R.id.color);
        assertEquals(1, colorClicks[0]);

        // The right handle sits on the middle of the right edge.
        screen.drag(150, 75, 200, 75);
        click(R.id.apply);
        assertEquals(150, shape.getShapeWidth(), 0.5);
        assertEquals(50, shape.getShapeHeight(), 0.5);
        assertEquals(!stroke, shape.isStroke());
    }
}
