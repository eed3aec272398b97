package app.dialogs;

/**
 * Shared implementations for ImageLayer.
 */
public abstract class ImageLayerDefaults {
    /**
     * The layer's size in bytes, as ImageLayer.getSize reports it.
     */
    public static long getSize(ImageLayer imageLayer) {
        return BitmapUtils.getAllocatedBytes(imageLayer);
    }
}
