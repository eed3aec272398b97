/*
 * Reports the bitmap bytes held by an image layer, or 0 when the layer has no bitmap.
 */
package app.dialogs;

import android.graphics.Bitmap;

public abstract class BitmapUtils {
    public static long getAllocatedBytes(ImageLayer imageLayer) {
        Bitmap bitmap = imageLayer.getBitmap();
        if (bitmap == null) {
            return 0;
        }
        return bitmap.getAllocationByteCount();
    }
}
