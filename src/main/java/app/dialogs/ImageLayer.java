package app.dialogs;

import android.graphics.Bitmap;

public interface ImageLayer {
    Bitmap getBitmap();

    String getName();

    /**
     * Project.onReset adds these values across all image layers.
     */
    long getSize();
}
