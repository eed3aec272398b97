/*
 * Hosts a zoomable, pannable LayerView and a PixelSelectorView overlay. All touches pass through
 * dispatchTouchEvent, which decides whether the gesture goes only to the selector, only to the
 * container's own pan/zoom handling, or to both the container and the layer. Pan and zoom state
 * lives in scaleFactor and translationX/Y. onTouchEvent and the scale detector change that state,
 * clampToBounds limits it, and onLayout applies it by placing the layer at the translation with
 * its scaled size. zoomTo animates the same state through the @Keep setters.
 */
package com.dalnono.dalrotec;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.annotation.Keep;

import com.dalnono.dalrotec.views.PixelSelectorView;

public class LayerViewContainer extends ViewGroup {
    private LayerView layerView;
    private PixelSelectorView pixelSelectorView;
    private int childWidth, childHeight;
    private float scaleFactor = 1f;
    /**
     * Integer.MIN_VALUE marks a layer that has not been placed yet; onSizeChanged replaces it with
     * a centred position.
     */
    private int translationX = Integer.MIN_VALUE, translationY = Integer.MIN_VALUE;
    /**
     * Pointer positions from the previous event of a two-finger gesture, used for pan deltas and
     * as the zoom focus.
     */
    private float[] startX = new float[2], startY = new float[2];
    private int[] pointerIds = new int[2];
    private int layerBound;
    private ScaleGestureDetector scaleDetector;
    private TouchStartListener touchStartListener;
    private boolean isIntercepting;

    public LayerViewContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LayerViewContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The focus is the midpoint of the saved pointers, not the detector's own focus
                // point.
                float x = (startX[0] + startX[1]) / 2;
                float y = (startY[0] + startY[1]) / 2;
                // dx and dy give the focus's distance from the layer's top-left corner. Scaling
                // that distance and subtracting it from the focus keeps the same layer point under
                // the fingers. Example: x=500, translationX=100, factor 2 gives dx=400 and a new
                // translationX of 500-800=-300.
                float dx = x - translationX;
                float dy = y - translationY;
                scaleFactor *= detector.getScaleFactor();
                scaleFactor = Math.max(0.1f,
                        Math.min(scaleFactor, 25f));
                // At either scale limit the translation is left alone, because the layer's size
                // did not change by the detector's factor.
                if( scaleFactor != 25f && scaleFactor != 0.1f) {
                    translationX = (int) (x - dx * detector.getScaleFactor());
                    translationY = (int) (y - dy * detector.getScaleFactor());
                }
                return true;
            }
        });
        layerBound = context.getResources().getDimensionPixelSize(R.dimen.layer_bound);
    }

    // Keeps the layer from being moved out of view
    private void clampToBounds(){
        int w = (int) (childWidth * scaleFactor);
        int h = (int) (childHeight * scaleFactor);

        if(w < layerBound) {
               if(translationX < -w / 2)
                    translationX = -w / 2;
                else if(translationX > getWidth() - w / 2)
                    translationX = getWidth() - w / 2;
        }else {
            if (translationX > getWidth() - layerBound){
                translationX = getWidth() - layerBound;
            }else if ((translationX + w < layerBound)){
                translationX = (- w + layerBound);
            }
        }
        if(h < layerBound){
            if(translationY < -h / 2)
                translationY = -h / 2;
            else if(translationY > getHeight() - h / 2)
                translationY = getHeight() - h / 2;
        }else if(translationY > getHeight() - layerBound){
            translationY = getHeight() - layerBound;
        }else if((translationY + h < layerBound)) {
            translationY = (- h + layerBound);
        }
    }

    /**
     * Left offset that centres the layer at the given scale. Example: width 1080, childWidth 500,
     * scale 2 gives (1080-1000)/2=40.
     */
    private int centerX(float scale){
        return (int) ((getWidth() - scale * childWidth) / 2);
    }

    private int centerY(float scale){
        return (int) ((getHeight() - scale * childHeight) / 2);
    }

    /**
     * Points on the layer's edge count as outside.
     */
    private boolean isOutsideLayer(float x, float y){
        return x <= translationX || x >= translationX + (int)(scaleFactor * childWidth) ||
                y <= translationY || y >= translationY + (int)(scaleFactor * childHeight);
    }

    /**
     * Needs an event with at least two pointers. It records the first two as the starting points
     * for pan and zoom.
     */
    private void savePointers(MotionEvent e){
        startX[0] = e.getX(0);
        startY[0] = e.getY(0);

        startX[1] = e.getX(1);
        startY[1] = e.getY(1);

        pointerIds[0] = e.getPointerId(0);
        pointerIds[1] = e.getPointerId(1);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the selector is visible, it receives every event and the layer gets none.
        if(pixelSelectorView.getVisibility() == VISIBLE) {
            pixelSelectorView.dispatchTouchEvent(ev);
            return true;
        }

        // A new gesture resets interception. The listener must be set before the first touch. A
        // gesture that starts outside the layer stays with the container for its whole length.
        if(ev.getActionMasked() == MotionEvent.ACTION_DOWN){
            this.isIntercepting = false;
            touchStartListener.onTouchStart();
            if(isOutsideLayer(ev.getX(), ev.getY())){
                this.isIntercepting = true;
            }
        }
        if(isIntercepting) {
            onTouchEvent(ev);
            return true;
        }
        // Once a second finger goes down, this turns true and stays true until the next
        // ACTION_DOWN, so the layer stops getting the gesture.
        this.isIntercepting = onInterceptTouchEvent(ev);
        onTouchEvent(ev);
        // The event is shifted into layer coordinates by the translation only; the scale reaches
        // LayerView through setScaleFactor in onLayout.
        ev.setLocation(ev.getX() - translationX, ev.getY() - translationY);
        layerView.dispatchTouchEvent(ev);
        return true;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    /**
     * Container height in unscaled layer pixels. Example: 1920 at scale 2 gives 960.
     */
    public float getShownHeight(){
        return getHeight() / getScaleFactor();
    }

    public float getShownWidth(){
        return getWidth() / getScaleFactor();
    }

    public float[] getTranslation(){
        return new float[]{translationX, translationY};
    }

    /**
     * Outside the layer, the background must be a ColorDrawable, or the cast fails. Inside,
     * getPixel receives container coordinates minus the translation.
     */
    public int getColorAt(float x, float y){
        if(isOutsideLayer(x,y)){
            return ((ColorDrawable) getBackground()).getColor();
        }else{
            return layerView.getLayers().getPixel(x - translationX, y - translationY);
        }
    }

    /**
     * Exact comparison. This holds after zoomTo finishes, because the animation ends on
     * the same centerX/centerY values.
     */
    public boolean isZoomedTo(float scale){
        return scaleFactor == scale && translationX == centerX(scale) &&
                translationY == centerY(scale);
    }
    @Override
    protected void onFinishInflate() {
        // Picks the children by type; if several share a type, the last one wins. Both must exist,
        // because the touch and layout code use them without checks.
        super.onFinishInflate();
        int childCount = getChildCount();
        for(int i = 0; i < childCount; i++){
            View view = getChildAt(i);
            if(view instanceof LayerView){
                layerView = (LayerView) view;
            }else if(view instanceof  PixelSelectorView){
                pixelSelectorView = (PixelSelectorView) view;
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Interception is refused while the selector is visible or the selected layer is active.
        if(pixelSelectorView.getVisibility() == VISIBLE) return false;
        if(this.layerView.isSelectedActive()) return false;
        switch (ev.getActionMasked()){
            // A second finger saves the starting points and takes over the gesture from the layer.
            case MotionEvent.ACTION_POINTER_DOWN:
                savePointers(ev);
                return true;
        }
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The layer is laid out at the translation with its scaled size. The selector fills the
        // container only while it is visible.
        layerView.setScaleFactor(scaleFactor);
        layerView.layout(translationX, translationY,
                translationX + (int)(childWidth * scaleFactor),
                translationY + (int)(childHeight * scaleFactor));
        if(pixelSelectorView.getVisibility() == VISIBLE){
            pixelSelectorView.layout(l,t,r,b);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero size is ignored, so the first real size centres the unscaled layer. Later resizes
        // keep the current position.
        if(w == 0 || h == 0) return;
        if(translationX == Integer.MIN_VALUE || translationY == Integer.MIN_VALUE){
            translationX = (w - childWidth) / 2;
            translationY = (h - childHeight) / 2;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if(this.layerView.isSelectedActive()) return true;
        // Single-pointer events are consumed with no pan or zoom.
        if(e.getPointerCount() < 2 || pixelSelectorView.getVisibility() == VISIBLE) return true;
        switch (e.getActionMasked()){
            case MotionEvent.ACTION_MOVE:
                // Integer division makes the tolerance small. Example: a touch slop of 24 gives 1,
                // so only sub-pixel jitter counts as stationary.
                int tolerance = ViewConfiguration.get(getContext()).getScaledTouchSlop() / 15;
                boolean isStationary0 = Math.abs(startX[0] - e.getX(0)) < tolerance &&
                        Math.abs(startY[0] - e.getY(0)) < tolerance;
                boolean isStationary1 = Math.abs(startX[1] - e.getX(1)) < tolerance &&
                        Math.abs(startY[1] - e.getY(1)) < tolerance;
                if(isStationary0 && isStationary1) return true;
                // Pan only when both fingers move in the same direction
                float dx0 = e.getX(0) - startX[0];
                float dx1 = e.getX(1) - startX[1];
                // Each axis pans only when both fingers move the same way on it, by the mean
                // delta. Example: dx0=10, dx1=6 moves by 8. The compound assignment truncates the
                // result to an int.
                if((dx0 > 0 && dx1 > 0) || (dx0 < 0 && dx1 < 0)) {
                    translationX += (dx0 + dx1) / 2;
                }
                float dy0 = e.getY(0) - startY[0];
                float dy1 = e.getY(1) - startY[1];
                if((dy0 > 0 && dy1 > 0) || (dy0 < 0 && dy1 < 0)){
                    translationY += (dy0 + dy1) / 2;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if(e.getPointerCount() == 2){
                    savePointers(e);
                }
        }
        // Zoom runs after the pan, while startX/startY still hold the previous positions that
        // serve as the focus.
        scaleDetector.onTouchEvent(e);
        // Clamping after both pan and zoom keeps the layer reachable whatever the gesture did.
        clampToBounds();
        // The current positions become the base for the next move, so deltas are per event rather
        // than per gesture.
        startX[0] = e.getX(0);
        startY[0] = e.getY(0);

        startX[1] = e.getX(1);
        startY[1] = e.getY(1);
        requestLayout();
        return true;
    }

    /**
     * Recentres the unscaled layer when the container already has a size. Otherwise onSizeChanged
     * centres it later, but only if the translation is still unset.
     */
    public void setSketchSize(int width, int height){
        Log.d("LayerViewContainer", "setSketchSize( " + width + ", " + height + ")");
        childWidth = width;
        childHeight = height;
        if(getWidth() == 0 || getHeight() == 0) return;
        translationX = (getWidth() - childWidth) / 2;
        translationY = (getHeight() - childHeight) / 2;
        requestLayout();
    }

    public void zoomTo(float scale){
        // ObjectAnimator finds setScaleFactor, setXTranslation and setYTranslation by reflection
        // from these names. The target translation centres the layer at the target scale.
        ObjectAnimator scaleAnimator = ObjectAnimator.ofFloat(this, "scaleFactor",  new float[]{this.scaleFactor, scale});
        ObjectAnimator xAnimator = ObjectAnimator.ofInt(this, "XTranslation",  new int[]{this.translationX, centerX(scale)});
        ObjectAnimator yAnimator = ObjectAnimator.ofInt(this, "yTranslation",  new int[]{this.translationY, centerY(scale)});
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(scaleAnimator).with(xAnimator).with(yAnimator);
        // On end or cancel, a layout is requested so the last animated values are placed.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                requestLayout();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                requestLayout();
            }
        });
        animatorSet.start();
    }

    public void setOnTouchStartListener(TouchStartListener touchStartListener) {
        this.touchStartListener = touchStartListener;
    }

    @Keep
    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
        requestLayout();
    }

    @Keep
    public void setXTranslation(int xTranslation) {
        this.translationX = xTranslation;
    }

    @Keep
    public void setYTranslation(int yTranslation) {
        this.translationY = yTranslation;
    }

    public interface TouchStartListener{
        void onTouchStart();
    }
}
