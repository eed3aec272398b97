package brush;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * An ink brush: the points are joined by round lines of the brush's width. The stroke is drawn
 * alone on an empty layer and written in SRC mode, so overlapping parts keep one even opacity; the
 * engine then lays the whole stroke over the layer.
 */
public class PathStroke extends BrushStroke {
    private float lastX, lastY;

    public PathStroke(float minSize, float maxSize) {
        super(minSize, maxSize);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    @Override
    public void setFraction(float fraction) {
        super.setFraction(fraction);
        paint.setStrokeWidth(2 * getSize());
    }

    @Override
    public void drawPoints(Canvas canvas, float[] points, int count, boolean start) {
        for (int i = 0; i + 1 < count; i += 2) {
            float x = points[i];
            float y = points[i + 1];
            if (start && i == 0) {
                canvas.drawPoint(x, y, paint);
            } else {
                canvas.drawLine(lastX, lastY, x, y, paint);
            }
            lastX = x;
            lastY = y;
        }
    }

    @Override
    protected void stamp(Canvas canvas, float x, float y, float radius) {
        canvas.drawPoint(x, y, paint);
    }
}
