/*
 * Scatters a fixed number of small drops around each point. A seeded generator means a fresh brush
 * repeats the same pattern.
 */
package brush;

import android.graphics.Canvas;

import java.util.Random;

/**
 * A spray can: a few fine droplets per stamp, spread thinly over the whole disc.
 */
public class SprayBrush extends BrushStroke {
    private static final int DROPS = 4;
    private final Random random = new Random(11);

    public SprayBrush(float minSize, float maxSize) {
        super(minSize, maxSize);
    }

    @Override
    protected void stamp(Canvas canvas, float x, float y, float radius) {
        // Drop radius is a sixteenth of the brush radius, at least 0.75. Radius 32 gives 2, with
        // drops up to 30 away, so each drop stays inside the disc. The distance is linear in the
        // random value, so drops bunch toward the centre.
        float drop = Math.max(radius / 16, 0.75f);
        for (int i = 0; i < DROPS; i++) {
            double angle = random.nextDouble() * 2 * Math.PI;
            float distance = (float) random.nextDouble() * Math.max(radius - drop, 0);
            canvas.drawCircle(x + distance * (float) Math.cos(angle),
                    y + distance * (float) Math.sin(angle), drop, paint);
        }
    }
}
