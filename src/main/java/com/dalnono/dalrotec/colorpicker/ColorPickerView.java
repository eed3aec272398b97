/*
 * Holds the colour as HSV components plus a separate alpha value, and rebuilds the packed colour
 * after each drag step. The layout rectangles are recomputed from size, padding and density on
 * every draw and touch, so they follow size changes and the alpha bar's visibility without cached
 * state. A touch down picks the area to track; moves and the up or cancel event keep updating that
 * area even outside it, with positions clamped to its edges.
 */
package com.dalnono.dalrotec.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A saturation-value square with a hue bar on its right and an optional alpha bar below it.
 * Dragging in any of them changes the color and reports it; setColor does not report.
 */
public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int color);

        default void onTrackingStarted() {
        }

        default void onTrackingStopped() {
        }
    }

    /**
     * The area the current gesture adjusts; NONE between gestures.
     */
    private static final int NONE = 0, SAT_VAL = 1, HUE = 2, ALPHA = 3;

    private final float density = getResources().getDisplayMetrics().density;
    private final float barSize = 24 * density;
    private final float spacing = 8 * density;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * hsv and alpha are the edited values and color is derived from them in trackTo, while
     * setColor sets all three from one value.
     */
    private final float[] hsv = new float[3];
    private int alpha = 0xFF;
    private int color = Color.BLACK;
    private boolean alphaSliderVisible;
    private int tracking = NONE;

    private OnColorChangedListener listener;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(2 * density);
        setColor(color);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        alpha = Color.alpha(color);
        Color.colorToHSV(color, hsv);
        invalidate();
    }

    public void setAlphaSliderVisible(boolean visible) {
        alphaSliderVisible = visible;
        invalidate();
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    private RectF satValRect() {
        // The square takes the width left of the hue bar and its spacing, and ends above the alpha
        // bar when that bar is shown. At 300 px wide, density 2 and no padding, its right edge is
        // 300 - 48 - 16 = 236.
        float bottom = getHeight() - getPaddingBottom() - (alphaSliderVisible ? barSize + spacing : 0);
        return new RectF(getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingRight() - barSize - spacing, bottom);
    }

    /**
     * The hue bar shares the square's top and bottom, so it also gets shorter when the alpha bar
     * is shown.
     */
    private RectF hueRect() {
        RectF sv = satValRect();
        return new RectF(sv.right + spacing, sv.top, getWidth() - getPaddingRight(), sv.bottom);
    }

    private RectF alphaRect() {
        return new RectF(getPaddingLeft(), getHeight() - getPaddingBottom() - barSize,
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF sv = satValRect();
        int hueColor = Color.HSVToColor(new float[]{hsv[0], 1f, 1f});
        // Two layers: white to full hue across, then transparent to black downward on top of it.
        // This puts saturation along x and value along y.
        paint.setShader(new LinearGradient(sv.left, 0, sv.right, 0, Color.WHITE, hueColor,
                Shader.TileMode.CLAMP));
        canvas.drawRect(sv, paint);
        paint.setShader(new LinearGradient(0, sv.top, 0, sv.bottom, Color.TRANSPARENT, Color.BLACK,
                Shader.TileMode.CLAMP));
        canvas.drawRect(sv, paint);

        RectF hue = hueRect();
        // Seven stops from hue 360 down to 0 in 60-degree steps, matching trackTo, where the top
        // is 360 and the bottom 0.
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[]{360f - 60f * i, 1f, 1f});
        }
        paint.setShader(new LinearGradient(0, hue.top, 0, hue.bottom, hues, null,
                Shader.TileMode.CLAMP));
        canvas.drawRect(hue, paint);

        // The marker is black over light, weakly saturated colours and white elsewhere, so it
        // stays visible.
        markerPaint.setColor(hsv[2] > 0.5f && hsv[1] < 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(sv.left + hsv[1] * sv.width(), sv.top + (1 - hsv[2]) * sv.height(),
                6 * density, markerPaint);
        markerPaint.setColor(Color.BLACK);
        // A hue of 90 on a 200-pixel bar sits 150 below the top.
        float hueY = hue.top + (1 - hsv[0] / 360f) * hue.height();
        canvas.drawRect(hue.left, hueY - density, hue.right, hueY + density, markerPaint);

        if (alphaSliderVisible) {
            RectF a = alphaRect();
            // The bar runs from the colour's RGB fully transparent to fully opaque, whatever the
            // current alpha is.
            int opaque = color | 0xFF000000;
            paint.setShader(new LinearGradient(a.left, 0, a.right, 0, opaque & 0x00FFFFFF, opaque,
                    Shader.TileMode.CLAMP));
            canvas.drawRect(a, paint);
            float alphaX = a.left + alpha / 255f * a.width();
            canvas.drawRect(alphaX - density, a.top, alphaX + density, a.bottom, markerPaint);
        }
        paint.setShader(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down outside every area returns false, so this view gets none of the rest of
                // that gesture.
                if (satValRect().contains(x, y)) tracking = SAT_VAL;
                else if (hueRect().contains(x, y)) tracking = HUE;
                else if (alphaSliderVisible && alphaRect().contains(x, y)) tracking = ALPHA;
                else return false;
                if (listener != null) listener.onTrackingStarted();
                trackTo(x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
                trackTo(x, y);
                // A move with no tracked area changes nothing, because trackTo returns early.
                return tracking != NONE;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (tracking == NONE) return false;
                // The lift point is applied and reported before tracking is cleared.
                trackTo(x, y);
                tracking = NONE;
                if (listener != null) listener.onTrackingStopped();
                return true;
        }
        return false;
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    private void trackTo(float x, float y) {
        if (tracking == SAT_VAL) {
            RectF sv = satValRect();
            hsv[1] = clamp((x - sv.left) / sv.width());
            hsv[2] = 1 - clamp((y - sv.top) / sv.height());
        } else if (tracking == HUE) {
            RectF hue = hueRect();
            // A touch 50 below the top of a 200-pixel bar gives 360 * (1 - 0.25) = 270.
            hsv[0] = 360f * (1 - clamp((y - hue.top) / hue.height()));
        } else if (tracking == ALPHA) {
            RectF a = alphaRect();
            // A touch three quarters across gives round(191.25) = 191.
            alpha = Math.round(255 * clamp((x - a.left) / a.width()));
        } else {
            return;
        }
        // The listener hears every drag step; setColor never reaches this line.
        color = Color.HSVToColor(alpha, hsv);
        invalidate();
        if (listener != null) listener.onColorChanged(color);
    }
}
