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
}
