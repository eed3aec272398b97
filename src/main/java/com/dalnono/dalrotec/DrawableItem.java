/*
 * Base for items drawn on a canvas, keeping pixel size, visibility, a display scale and active,
 * pinned and selected flags, plus an optional history stack and one listener each for invalidation
 * and changes. draw scales the canvas and transformEvent divides touch coordinates by the same
 * scale, so subclasses work in unscaled item coordinates. startEditing and finishEditing bracket
 * an edit by setting and clearing the active flag, and subclasses add history handling on top.
 */
package com.dalnono.dalrotec;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class DrawableItem implements EditHistory.HistoryOwner {

    interface OnInvalidateListener {
        void onInvalidate(DrawableItem item);
    }

    interface OnChangeListener{
        void onChanged(DrawableItem item);
    }

    /**
     * Stays null until setHistoryListener is called; subclasses read it through getHistory and
     * must allow for null.
     */
    private EditHistory.ActionStack history;

    private int width;
    private int height;

    private boolean visible = true;
    private float scale = 1f;
    private boolean active = false;
    private boolean pinned = false;
    private boolean selected = false;

    private OnInvalidateListener invalidateListener;
    private OnChangeListener changeListener;

    /**
     * Copies visibility, size, scale and active. Pinned, history and listeners start at their
     * defaults on the copy.
     */
    public DrawableItem(DrawableItem layer) {
        visible = layer.visible;
        width = layer.width;
        height = layer.height;
        scale = layer.scale;
        active = layer.active;
    }

    public abstract DrawableItem copy();

    public DrawableItem(int width, int height) {
        // Runs before the size is stored, and it only resets visibility.
        resetDefaults();
        this.width = width;
        this.height = height;
    }

    public void setDisplayScale(float scale){
        this.scale = scale;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void notifyChanged(){
        if (changeListener != null) changeListener.onChanged(this);
    }

    public void notifyInvalidate(){
        if(invalidateListener != null) invalidateListener.onInvalidate(this);
    }

    protected void onAttach(Context context) {

    }

    public void onReset(){

    }

    public void draw(Canvas canvas){
        // Subclasses call this before drawing their content, so everything after it is scaled; at
        // scale 2 a 100 px wide draw covers 200 px.
        canvas.scale(scale, scale);
    }

    public void startEditing(){
        active = true;
    }

    public void finishEditing(boolean apply) {
        // Applying or cancelling both clear the active flag.
        this.active = false;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object obj) {
        // Identity equality, so two items with equal values are still different layers; hashCode
        // stays Object's, which matches it.
        return obj == this;
    }

    protected EditHistory.ActionStack getHistory() {
        return history;
    }

    protected final float getDisplayScale() {
        return scale;
    }

    public int getWidth() {
        return width;
    }

    void resetDefaults(){
        this.visible = true;
    }

    protected boolean isActive() {
        return active;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean transformEvent(MotionEvent event){
        // Maps screen coordinates back into item space, the inverse of draw: at scale 2 a touch at
        // (200, 100) becomes (100, 50). It always returns true.
        event.setLocation(event.getX()/scale, event.getY()/scale);
        return true;
    }

    void removeChangeListener(OnChangeListener changeListener) {
        // Clears only when the same instance is passed, so a stale listener cannot remove a newer
        // one.
        if(changeListener == this.changeListener) this.changeListener = null;
    }

    void setChangeListener(OnChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    void setInvalidateListener(OnInvalidateListener invalidateListener) {
        this.invalidateListener = invalidateListener;
    }

    public void setHistoryListener(EditHistory.ActionStack history) {
        this.history = history;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    /**
     * Opacity from 0 to 1. Items without an opacity of their own are always opaque.
     */
    public float getOpacity() {
        return 1f;
    }

    public void setOpacity(float opacity) {
    }

    /**
     * The selected layer is pinned: it takes the drawing engine's strokes.
     */
    public void attachTool(boolean attach) {
        setPinned(attach);
    }

    /**
     * Highlight flag of the item's row in the layer list.
     */
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
