package brush;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A flat nib held at 45 degrees: strokes are wide in one direction and thin in the other.
 */
public class CalligraphyBrush extends BrushStroke {
    private static final float HALF_NIB = 0.7f;

    public CalligraphyBrush(float minSize, float maxSize) {
        super(minSize, maxSize);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.BUTT);
    }

    @Override
    public void setFraction(float fraction) {
        super.setFraction(fraction);
        paint.setStrokeWidth(Math.max(getSize() / 4, 1));
    }

    @Override
    protected void stamp(Canvas canvas, float x, float y, float radius) {
        float d = radius * HALF_NIB;
        canvas.drawLine(x - d, y + d, x + d, y - d, paint);
    }
}
