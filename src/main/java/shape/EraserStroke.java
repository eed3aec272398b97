package shape;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * Removes pixels along the path; at an opacity below 1 it removes only that share of each pixel.
 */
public class EraserStroke extends ShapeStroke {

    public EraserStroke(float minSize, float maxSize) {
        super(minSize, maxSize);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    /**
     * The eraser has no colour.
     */
    @Override
    public void setColor(int color) {
    }
}
