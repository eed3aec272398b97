package brush;

import android.graphics.Canvas;
import android.graphics.RadialGradient;
import android.graphics.Shader;

/**
 * An airbrush: round stamps that fade from the colour at the centre to nothing at the edge.
 */
public class SoftBrush extends BrushStroke {

    public SoftBrush(float minSize, float maxSize) {
        super(minSize, maxSize);
    }

    @Override
    public void setColor(int color) {
        super.setColor(color);
        updateShader();
    }

    @Override
    public void setFraction(float fraction) {
        super.setFraction(fraction);
        updateShader();
    }

    private void updateShader() {
        // The paint's alpha still scales the gradient, so the opacity keeps working.
        int rgb = paint.getColor() & 0xFFFFFF;
        paint.setShader(new RadialGradient(0, 0, getSize(), 0xFF000000 | rgb, rgb,
                Shader.TileMode.CLAMP));
    }

    @Override
    protected void stamp(Canvas canvas, float x, float y, float radius) {
        canvas.save();
        canvas.translate(x, y);
        canvas.drawCircle(0, 0, radius, paint);
        canvas.restore();
    }
}
