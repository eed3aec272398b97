package brush;

import android.graphics.Canvas;

import com.dalnono.dalrotec.drawingtools.BaseBrush;

/**
 * A brush drawn by stamping its mark at each point of the stroke. A stamp stays within the brush
 * size (a radius) around its point, because only that area around the stroke is committed.
 */
public abstract class BrushStroke extends BaseBrush {

    protected BrushStroke(float minSize, float maxSize) {
        super(minSize, maxSize);
    }

    /**
     * The colour's own alpha is ignored: the opacity stays the brush's.
     */
    @Override
    public void setColor(int color) {
        int alpha = paint.getAlpha();
        paint.setColor(color);
        paint.setAlpha(alpha);
    }

    /**
     * Draws the first count floats of points as x,y pairs; start is true for the points that begin
     * a stroke.
     */
    public void drawPoints(Canvas canvas, float[] points, int count, boolean start) {
        for (int i = 0; i + 1 < count; i += 2) {
            stamp(canvas, points[i], points[i + 1], getSize());
        }
    }

    protected abstract void stamp(Canvas canvas, float x, float y, float radius);
}
