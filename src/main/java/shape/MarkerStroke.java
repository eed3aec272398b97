package shape;

import android.graphics.Paint;

/**
 * A chisel marker: square ends and sharp corners.
 */
public class MarkerStroke extends ShapeStroke {

    public MarkerStroke(float minSize, float maxSize) {
        super(minSize, maxSize);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        paint.setStrokeJoin(Paint.Join.BEVEL);
    }

    /**
     * The width is the size times the square root of 2, so that the corners of the square ends
     * stay within the size around each point, as the committed region expects.
     */
    @Override
    public void setFraction(float fraction) {
        super.setFraction(fraction);
        paint.setStrokeWidth(getSize() * (float) Math.sqrt(2));
    }
}
