/*
 * An overlay that places its first child to the left of an anchor view and reports a touch that
 * lifts outside that child. setAnchorView must be called before layout. The listener must be set
 * before any touch, and the window needs at least one child.
 */
package com.dalnono.dalrotec;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class LayerWindow extends FrameLayout {
    private View anchorView;
    private OutsideTouchListener outsideTouchListener;
    public LayerWindow(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int[] loc = new int[2];
        anchorView.getLocationOnScreen(loc);
        int [] windowLoc = new int[2];
        getLocationOnScreen(windowLoc);
        // Anchor position in this window's coordinates.
        int x = loc[0] - windowLoc[0];
        int y = loc[1] - windowLoc[1];
        int width = getChildAt(0).getMeasuredWidth();
        int height = getChildAt(0).getMeasuredHeight();
        // The child's right edge meets the anchor's left, centred on the anchor's top edge. If it
        // overflows a side, it moves 50 px in from that edge. Example: anchor at x=300 with child
        // width 400 gives -100, so x becomes 50.
        x -= width;
        y -= height / 2;

        if(x + width > getMeasuredWidth()){
            x = getMeasuredWidth() - width - 50;
        }else if(x < 0){
            x = 50;
        }
        if(y + height > getMeasuredHeight()){
            y = getMeasuredHeight() - height - 50;
        }else if(y < 0){
            y = 50;
        }
        getChildAt(0).layout(x, y,x + width,y + height);
    }

    /**
     * Touches reach here only when the child does not consume them. Returning true keeps the
     * gesture, so its ACTION_UP arrives and is reported.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()){
            case MotionEvent.ACTION_UP:
                outsideTouchListener.onOutsideTouch();
        }
        return true;
    }
    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
    }

    public void setOnOutsideChildTouchListener(OutsideTouchListener outsideTouchListener){
        this.outsideTouchListener = outsideTouchListener;
    }

    public interface OutsideTouchListener{
        void onOutsideTouch();
    }
}
