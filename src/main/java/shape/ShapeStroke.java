package shape;

import android.graphics.Paint;

import com.dalnono.dalrotec.drawingtools.BaseBrush;

/**
 * A pen: the stroke is one smooth path of even width and opacity, drawn with the paint.
 */
public class ShapeStroke extends BaseBrush {

    public ShapeStroke(float minSize, float maxSize) {
        super(minSize, maxSize);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * The colour's own alpha is ignored: the opacity stays the stroke's.
     */
    @Override
    public void setColor(int color) {
        int alpha = paint.getAlpha();
        paint.setColor(color);
        paint.setAlpha(alpha);
    }

    @Override
    public void setFraction(float fraction) {
        super.setFraction(fraction);
        paint.setStrokeWidth(2 * getSize());
    }
}
