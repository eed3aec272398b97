package com.dalnono.dalrotec.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalnono.dalrotec.LayerViewContainer;

/**
 * Overlay inside a LayerViewContainer for picking a colour from the canvas. While shown it takes
 * every touch, previews the colour under the finger in a ring, and on release reports that colour
 * and hides itself.
 */
public class PixelSelectorView extends View {

    public interface PixelColorListener {
        void onColorPicked(int color);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PixelColorListener listener;
    private int color;
    private float touchX = -1, touchY = -1;

    public PixelSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public void show(PixelColorListener listener, int currentColor) {
        this.listener = listener;
        this.color = currentColor;
        touchX = touchY = -1;
        setVisibility(VISIBLE);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The container hands over its own coordinates, which getColorAt expects.
        touchX = event.getX();
        touchY = event.getY();
        color = ((LayerViewContainer) getParent()).getColorAt(touchX, touchY);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP) {
            setVisibility(GONE);
            listener.onColorPicked(color);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            setVisibility(GONE);
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 10f;
        float cx = touchX < 0 ? getWidth() / 2f : touchX;
        float cy = touchY < 0 ? getHeight() / 2f : touchY - radius * 2;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(radius / 8);
        paint.setColor(Color.GRAY);
        canvas.drawCircle(cx, cy, radius, paint);
    }
}
