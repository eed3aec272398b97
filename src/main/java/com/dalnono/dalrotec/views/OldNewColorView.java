package com.dalnono.dalrotec.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the color the picker opened with in its left half and the color chosen now in its right
 * half.
 */
public class OldNewColorView extends View {

    private final Paint paint = new Paint();
    private int oldColor;
    private int newColor;

    public OldNewColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getNewColor() {
        return newColor;
    }

    public void setNewColor(int color) {
        newColor = color;
        invalidate();
    }

    public void setOldColor(int color) {
        oldColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float middle = getWidth() / 2f;
        paint.setColor(oldColor);
        canvas.drawRect(0, 0, middle, getHeight(), paint);
        paint.setColor(newColor);
        canvas.drawRect(middle, 0, getWidth(), getHeight(), paint);
    }
}
