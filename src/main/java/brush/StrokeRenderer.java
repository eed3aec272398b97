package brush;

import android.graphics.Canvas;
import android.view.MotionEvent;

import tool.StrokeTool;

/**
 * Draws a brush's points onto the engine's canvas as they arrive, and asks for the stroke to be
 * committed when the up event comes.
 */
public class StrokeRenderer implements StrokeTool {
    private BrushStroke brush;
    private Canvas canvas;
    private RenderListener listener;

    @Override
    public void onStroke(float[] points) {
        int action = (int) points[points.length - 2];
        int count = (int) points[points.length - 1];
        brush.drawPoints(canvas, points, count, action == MotionEvent.ACTION_DOWN);
        if (action == MotionEvent.ACTION_UP) listener.onRender();
    }

    public void setBrush(BrushStroke brush) {
        this.brush = brush;
    }

    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public void setListener(RenderListener listener) {
        this.listener = listener;
    }

    public interface RenderListener {
        void onRender();
    }
}
