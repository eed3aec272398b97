/*
 * Holds the shared Paint and size state for brushes. A fraction in [0, 1] picks a size between the
 * constructor's minimum and maximum, and the drawn diameter and the point step are derived from
 * that size.
 */
package com.dalnono.dalrotec.drawingtools;

import android.graphics.Paint;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public abstract class BaseBrush {
    protected Paint paint;
    /**
     * Stays 0 until setFraction is first called, because the constructor does not apply the
     * default fraction.
     */
    protected float currentSize;

    private final float maxSize;
    private final float minSize;
    private float fraction = 0.5f;

    protected BaseBrush(float minSize, float maxSize) {
        this.paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);

        this.minSize = minSize;
        this.maxSize = maxSize;

        if (maxSize == 0) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Minimum size is zero"));
        }
    }

    abstract public void setColor(int color);

    // OPACITY IS IN [0, 1] RANGE
    public float getOpacity() {
        // The alpha was truncated when set: opacity 0.5 is stored as 127, which reads back as
        // about 0.498.
        return ((float) paint.getAlpha()) / 255;
    }

    public Paint getPaint() {
        return paint;
    }

    protected float getSize() {
        return currentSize;
    }

    public int getDiameter() {
        // Size 2.3 rounds up to 3 and doubles to 6. The floor of 1 only matters while the size is
        // 0 or less, as it is before any setFraction call.
        int diameter = 2 * ((int) Math.ceil(getSize()));
        if (diameter < 1) {
            diameter = 1;
        }
        return diameter;
    }

    protected float getFraction() {
        return fraction;
    }

    public float getStep() {
        // One fifth of the size with a floor of 1: size 12 gives 2.4, and size 4 gives 1.
        float step = currentSize / 5;
        if (step > 1) return step;
        return 1;
    }

    public void setOpacity(float opacity) {
        paint.setAlpha((int) (255 * opacity));
    }

    public void setFraction(float fraction) {
        this.fraction = fraction;
        // Linear interpolation: min 2, max 40 and fraction 0.5 give 21. Any result below 1 is
        // raised to 1.
        currentSize = minSize + fraction * (maxSize - minSize);

        if (currentSize < 1) currentSize = 1;
    }
}
