/*
 * Stamps a filled circle of the brush radius at each point. Anti-aliasing is off, so edges stay
 * hard pixels.
 */
package brush;

import android.graphics.Canvas;

/**
 * A hard pencil: solid dots without anti-aliasing.
 */
public class PencilBrush extends BrushStroke {

    public PencilBrush(float minSize, float maxSize) {
        super(minSize, maxSize);
        paint.setAntiAlias(false);
    }

    @Override
    protected void stamp(Canvas canvas, float x, float y, float radius) {
        canvas.drawCircle(x, y, radius, paint);
    }
}
