package brush;

import android.graphics.Canvas;

/**
 * A flat square brush: square stamps that give straight edges across the stroke.
 */
public class SquareBrush extends BrushStroke {
    private static final float HALF_SIDE = 0.7f;

    public SquareBrush(float minSize, float maxSize) {
        super(minSize, maxSize);
    }

    @Override
    protected void stamp(Canvas canvas, float x, float y, float radius) {
        float d = radius * HALF_SIDE;
        canvas.drawRect(x - d, y - d, x + d, y + d, paint);
    }
}
