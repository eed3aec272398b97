package app.dialogs;

import android.graphics.Bitmap;

public interface ImageLayer {
    Bitmap getBitmap();

    String getName();

    /**
     * Project.getMemorySize adds these values across all image layers.
     */
    long getSize();
}
