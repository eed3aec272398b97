/*
 * Flood-fills its target bitmap when a stroke buffer reports ACTION_UP, using a native method from
 * the dalrotec-lib library. On that event it copies the overlay into the target and lets the
 * native code mark the filled area in an alpha-only mask. It then replaces the target's content
 * with the mask and notifies the listener. setTarget must run before any stroke, and setOverlay
 * before each fill, because the overlay is dropped afterward.
 */
package com.dalnono.dalrotec.drawingtools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.view.MotionEvent;

import androidx.annotation.Keep;

import tool.StrokeTool;

public class FillTool implements StrokeTool {

    private Paint paint;

    private FillCallback listener;
    private Bitmap maskBitmap;
    private Bitmap targetBitmap;
    private Bitmap overlayBitmap;
    private Canvas targetCanvas;
    private Canvas maskCanvas;

    static {
        // Loaded once when the class is initialized, before fillBitmap can be called. A missing
        // library makes class loading fail.
        System.loadLibrary("dalrotec-lib");
    }

    FillTool() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        // SRC_IN keeps only pixels where the target already has alpha, so drawShader colors just
        // the masked area.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    @Override
    public void onStroke(float[] points) {
        float strokeState = points[points.length - 2];
        if (strokeState != MotionEvent.ACTION_UP) { // Fill only when the stroke ends (up event)
            return;
        }

        targetCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        maskCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

        targetCanvas.drawBitmap(overlayBitmap, 0, 0, null);

        // The first coordinate pair is the start point, truncated to whole pixels.
        int startX = (int) points[0];
        int startY = (int) points[1];

        fillBitmap(targetBitmap, maskBitmap, startX, startY);

        targetCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        overlayBitmap = null;

        // Drawing the alpha-only mask with no paint leaves the filled region as coverage in the
        // target, ready for drawShader to color.
        targetCanvas.drawBitmap(maskBitmap, 0, 0, null);

        listener.onFillComplete();
    }

    public Bitmap getTargetBitmap() {
        return targetBitmap;
    }

    @Keep
    public native void fillBitmap(Bitmap bitmap, Bitmap returnMap, int startX, int startY);

    void drawShader(Shader shader, int fillColor) {
        paint.setShader(shader);
        paint.setColor(fillColor);
        targetCanvas.drawRect(0, 0, targetBitmap.getWidth(), targetBitmap.getHeight(), paint);
    }

    void setListener(FillCallback listener) {
        this.listener = listener;
    }

    void setOverlay(Bitmap overlayBitmap) {
        this.overlayBitmap = overlayBitmap;
    }

    void setTarget(Bitmap bitmap) {
        this.targetBitmap = bitmap;
        this.targetCanvas = new Canvas(targetBitmap);
        // Alpha-only mask with one byte per pixel, sized to match the target.
        this.maskBitmap = Bitmap.createBitmap(targetBitmap.getWidth(), targetBitmap.getHeight(), Bitmap.Config.ALPHA_8);
        this.maskCanvas = new Canvas(maskBitmap);
    }

    interface FillCallback {
        void onFillComplete();
    }
}
