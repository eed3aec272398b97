package brush;

import android.graphics.Canvas;

import java.util.Random;

/**
 * A grainy crayon: each stamp is a cluster of small dots scattered over the brush's disc, leaving
 * gaps like wax on paper.
 */
public class CrayonBrush extends BrushStroke {
    private final Random random = new Random(7);

    public CrayonBrush(float minSize, float maxSize) {
        super(minSize, maxSize);
    }

    @Override
    protected void stamp(Canvas canvas, float x, float y, float radius) {
        float dot = Math.max(radius / 4, 1);
        int dots = Math.max((int) radius, 3);
        for (int i = 0; i < dots; i++) {
            double angle = random.nextDouble() * 2 * Math.PI;
            float distance = (float) Math.sqrt(random.nextDouble()) * Math.max(radius - dot, 0);
            canvas.drawCircle(x + distance * (float) Math.cos(angle),
                    y + distance * (float) Math.sin(angle), dot, paint);
        }
    }
}
