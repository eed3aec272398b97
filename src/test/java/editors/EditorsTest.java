/*
 * Tests FillOperation and ShapeEditor on a DrawingScreen, which supplies the panel containers top0
 * and top1, the canvas container and the engine. Each editor gets two callbacks: one stores a
 * requested colour in requestedColor, and the other stores the apply or cancel answer in applied.
 * Tests click panel buttons, then read the layer's pixels or its serialized brush. setUp builds a
 * fresh screen before every test, so no state carries over between tests.
 */
package editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dalnono.dalrotec.BitmapUtil;
import com.dalnono.dalrotec.BrushLayer;
import com.dalnono.dalrotec.GradientControllerView;
import com.dalnono.dalrotec.R;
import com.dalnono.dalrotec.SketchLayer;
import com.dalnono.dalrotec.TextLayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.dialogs.ColorGradient;
import app.shape.ResizableShape;
import panels.DrawingScreen;

// The fill and shape editors built with DrawingFragment's arguments.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w500dp-h800dp")
public class EditorsTest {
    private DrawingScreen screen;
    /**
     * Holds either editor kind; the fill tests get theirs from the fill mode listener.
     */
    private FillTool editor;
    /**
     * A Boolean rather than a boolean, so null means the apply callback has not run yet.
     */
    private Boolean applied;
    private int requestedColor;

    @Before
    public void setUp() {
        screen = new DrawingScreen();
    }

    // A red square outline, bucket-filled inside; the listener is DrawingFragment.enterFillMode.
    private SketchLayer filledSquare() {
        // The outline is 4 px wide around 50 to 150, so it covers x 48 to 52 on the left edge.
        SketchLayer layer = screen.add(new SketchLayer(DrawingScreen.SIZE, DrawingScreen.SIZE));
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        new Canvas(layer.getBitmap()).drawRect(50, 50, 150, 150, paint);
        layer.setFillModeListener(() -> {
            // The listener takes the brush's current colour, clears the brush's fill target with
            // it and opens the fill editor. Its apply callback records the answer and passes it on
            // to exitFillMode.
            int color = screen.engine.getBrush().getColor();
            screen.engine.getBrush().setFillTarget(null, color);
            editor = new FillOperation(screen.top0, screen.container, color, screen.engine,
                    c -> requestedColor = c, apply -> {
                        applied = apply;
                        layer.exitFillMode(apply);
                    });
        });
        screen.engine.getBrush().setType(1000);
        screen.engine.getBrush().setColor(Color.GREEN);
        // The tap at the outline's centre with a green brush must enter fill mode through the
        // listener above, which is what assigns editor.
        screen.touch(MotionEvent.ACTION_DOWN, 100, 100);
        screen.touch(MotionEvent.ACTION_UP, 100, 100);
        return layer;
    }

    @Test
    public void fillEditorFillsWithTheChosenColour() {
        SketchLayer layer = filledSquare();
        screen.top0.findViewById(R.id.color).performClick();
        // The colour button asks for a new colour starting from the current one, green.
        assertEquals(Color.GREEN, requestedColor);

        editor.setColor(Color.BLUE);
        screen.top0.findViewById(R.id.apply).performClick();
        assertTrue(applied);
        assertTrue(editor.isClosed());
        assertEquals(Color.BLUE, layer.getBitmap().getPixel(100, 100));
        // The fill stays inside the outline; the corner at (10, 10) is still transparent.
        assertEquals(0, layer.getBitmap().getPixel(10, 10));
    }

    @Test
    public void fillEditorCancelLeavesThePixels() {
        SketchLayer layer = filledSquare();
        editor.setColor(Color.BLUE);
        screen.top0.findViewById(R.id.cancel).performClick();
        assertEquals(false, applied);
        // Cancel leaves the centre transparent and the red outline where it was.
        assertEquals(0, layer.getBitmap().getPixel(100, 100));
        assertEquals(Color.RED, layer.getBitmap().getPixel(50, 100));
    }

    private void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        // Down and up 10 ms apart at one point, dispatched straight to the view.
        MotionEvent up = MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
    }

    private String[] brush(BrushLayer layer) {
        // Splits the serialized brush into fields. The tests use field 0, field 1 (colours) and
        // field 4 (positions), the last two as comma lists with a trailing comma.
        return ColorGradient.serialize(layer.getBrush()).split(";");
    }

    @Test
    public void shapeEditorAppliesAColourAndATwoStopGradientToTextAndShape() {
        TextLayer text = screen.add(new TextLayer(DrawingScreen.SIZE, DrawingScreen.SIZE));
        ResizableShape shape = new ResizableShape(DrawingScreen.SIZE, DrawingScreen.SIZE);
        // The size is set before adding so the shape has an area to carry a gradient.
        shape.setSize(100, 50);
        screen.add(shape);
        for (BrushLayer layer : new BrushLayer[]{text, shape}) {
            applied = null;
            // A new editor is built for each layer, starting from the colour #121212.
            editor = new ShapeEditor(screen.top1, screen.container, Color.parseColor("#121212"),
                    layer, c -> requestedColor = c, apply -> applied = apply);
            editor.setColor(Color.RED);
            assertEquals(Color.RED, layer.getPaint().getColor());
            // A plain colour sets only the paint colour, with no shader.
            assertNull(layer.getPaint().getShader());

            screen.top1.findViewById(R.id.gradient).performClick();
            screen.idle();
            GradientControllerView controller = screen.top1.findViewById(R.id.gradient_controller);
            float w = controller.getWidth(), y = controller.getHeight() / 2f;
            // The stops start black, grey and white at a quarter, a half and three quarters.
            tap(controller, w / 2, y);
            // Tapping at the half selects the grey stop and removing it leaves black at a quarter
            // and white at three quarters. The tap at a quarter then selects the black stop, which
            // is recoloured green.
            screen.top1.findViewById(R.id.remove_node).performClick();
            tap(controller, w / 4, y);
            editor.setColor(Color.GREEN);
            String[] brush = brush(layer);
            assertEquals("1", brush[0]);
            assertEquals(BitmapUtil.colorToString(Color.GREEN) + ","
                    + BitmapUtil.colorToString(Color.WHITE) + ",", brush[1]);
            // The two remaining stops sit at the ends of the gradient line, so their positions are
            // 0 and 1.
            assertEquals("0.0,1.0,", brush[4]);

            screen.top1.findViewById(R.id.apply).performClick();
            assertTrue(applied);
            // Apply removes the editor's views from the panel container.
            assertEquals(0, screen.top1.getChildCount());
        }
    }

    @Test
    public void gradientStopsKeepTheirPlaceWhenAnEndGoesAndNarrowGapsOfferNoButton() {
        TextLayer text = screen.add(new TextLayer(DrawingScreen.SIZE, DrawingScreen.SIZE));
        new ShapeEditor(screen.top1, screen.container, Color.BLACK, text, c -> { }, apply -> { });
        screen.top1.findViewById(R.id.gradient).performClick();
        screen.idle();
        GradientControllerView controller = screen.top1.findViewById(R.id.gradient_controller);
        float w = controller.getWidth(), y = controller.getHeight() / 2f;

        // The add button halfway between the first two stops puts a stop at 0.25.
        tap(controller, 3 * w / 8, y);
        // The three starting stops plus the added one.
        assertEquals(4, controller.getNodeNumber());
        // Removing the last stop moves the line's end onto the stop at 0.5; the others keep their
        // place on screen, so 0.25 becomes 0.5.
        tap(controller, 3 * w / 4, y);
        screen.top1.findViewById(R.id.remove_node).performClick();
        // With the line now running from w/4 to w/2, the stop at 3w/8 sits halfway along it.
        assertEquals("0.0,0.5,1.0,", brush(text)[4]);

        // Another stop at 0.25 of the shorter line leaves gaps too narrow for add buttons; none
        // is left at the view's corner.
        tap(controller, w / 4 + w / 16, y);
        assertEquals(4, controller.getNodeNumber());
        // A tap at the view's top-left corner must not add a stop.
        tap(controller, 0, 0);
        assertEquals(4, controller.getNodeNumber());
    }
}
