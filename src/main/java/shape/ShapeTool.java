package shape;

import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;

import tool.StrokeTool;

/**
 * Builds the path of a ShapeStroke through the stroke's points, smoothed with quadratic curves
 * between their midpoints, and hands it on when the up event comes.
 */
public class ShapeTool implements StrokeTool {
    // Read by the engine to draw the stroke while it is under way.
    public Path path = new Path();
    public Paint paint = new Paint();

    private ShapeStroke stroke;
    private ShapeListener listener;
    private float lastX, lastY;

    @Override
    public void onStroke(float[] points) {
        int action = (int) points[points.length - 2];
        int count = (int) points[points.length - 1];
        int i = 0;
        if (action == MotionEvent.ACTION_DOWN && count >= 2) {
            lastX = points[0];
            lastY = points[1];
            path.reset();
            path.moveTo(lastX, lastY);
            // A zero-length line, so that a tap leaves a dot.
            path.lineTo(lastX, lastY);
            i = 2;
        }
        for (; i + 1 < count; i += 2) {
            float x = points[i];
            float y = points[i + 1];
            path.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);
            lastX = x;
            lastY = y;
        }
        if (action == MotionEvent.ACTION_UP) {
            path.lineTo(lastX, lastY);
            listener.onShapeStroke(stroke, path, paint);
        }
    }

    public void setStroke(ShapeStroke stroke) {
        this.stroke = stroke;
        paint = stroke.getPaint();
    }

    public void setListener(ShapeListener listener) {
        this.listener = listener;
    }

    public interface ShapeListener {
        void onShapeStroke(ShapeStroke stroke, Path path, Paint paint);
    }
}
