/*
 * Wraps one Bitmap as a drawable, editable layer named by a random UUID. The bitmap supplies the
 * content size, which is combined with the display scale to position the layer. An edit runs from
 * startEditing, which snapshots the layer, to finishEditing, which either pushes that snapshot
 * onto the history or restores it. restoreAction and applyAction replay snapshots and then notify
 * listeners.
 */
package com.dalnono.dalrotec;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.UUID;

import app.dialogs.BitmapUtils;
import app.dialogs.ImageLayer;

public class BitmapItem extends BaseLayer implements ImageLayer {

    /**
     * Assigned per instance, so a copy made through copy() gets a new name rather than the
     * source's.
     */
    private final String uuid = UUID.randomUUID().toString();
    private Bitmap bitmap;

    /**
     * Set by startEditing and read by finishEditing, so an edit must be started before it is
     * finished.
     */
    private BitmapItemState state;

    public BitmapItem(int width, int height) {
        super(width, height);
    }

    @Override
    protected void restoreAction(EditHistory.HistoryAction action) {
        super.restoreAction(action);
        // Listeners are told only after the base restore, so they see the restored values.
        notifyInvalidate();
        notifyChanged();
    }

    public void center(){
        fitInto(0, 0, getWidth(), getHeight());
    }

    /**
     * Centres the scaled content in the given box: a 0,0,1000,800 box with 400x300 content at
     * scale 2 gives (0+(1000-800)/2, 0+(800-600)/2) = (100, 100), and content larger than the box
     * gives negative offsets.
     */
    public void fitInto(float x, float y, float width, float height){
        float newX = x +
                (width - (getContentWidth() * getScale()))/2;
        float newY = y +
                (height - (getContentHeight() * getScale())) /2;

        setPosition(newX, newY);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    protected LayerState createState() {
        return new BitmapItemState();
    }

    @Override
    protected float getContentHeight() {
        return bitmap.getHeight();
    }

    @Override
    public String getName() {
        return uuid;
    }

    @Override
    protected float getContentWidth() {
        return bitmap.getWidth();
    }

    @Override
    public long getSize() {
        return BitmapUtils.getAllocatedBytes(this);
    }

    // Captures the current state, then restores the given one
    @Override
    public EditHistory.HistoryAction applyAction(EditHistory.HistoryAction action) {
        // The snapshot is taken before restoring, so it holds the state being replaced and can be
        // replayed to reverse this step.
        EditHistory.HistoryAction state = new BitmapItemState();
        restoreAction(action);
        return state;
    }

    private class BitmapItemState extends LayerState {

        BitmapItemState() {
            super(BitmapItem.this);
        }

        @Override
        public int getType() {
            return 0;
        }

        @Override
        public EditHistory.HistoryOwner getOwner() {
            return BitmapItem.this;
        }
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        // The base call scales the canvas first, so the bitmap drawn at (0, 0) appears at the
        // display scale.
        super.draw(canvas);
        canvas.drawBitmap(bitmap, 0, 0, getPaint());
    }

    @Override
    public Paint getPaint() {
        // A null Paint makes drawBitmap use Canvas defaults instead of whatever the base Paint
        // would apply.
        if(isDefaultState()) return null;
        return super.getPaint();
    }

    @Override
    public DrawableItem copy() {
        return new BitmapItem(this);
    }

    @Override
    public void startEditing() {
        super.startEditing();
        notifyInvalidate();
        // Snapshot taken at activation. finishEditing pushes it or reverts to it.
        this.state = new BitmapItemState();
    }

    @Override
    public void finishEditing(boolean apply) {
        super.finishEditing(apply);

        // With no history, applying or cancelling neither touches history nor notifies listeners.
        if (getHistory() == null) return;

        if (apply){
            getHistory()
                    .addAction(state);
        }else {
            restoreAction(state);
        }
        notifyInvalidate();
        notifyChanged();
    }

    /**
     * The bitmap goes through Bitmap.createBitmap, while state is left unset until startEditing.
     */
    BitmapItem(BitmapItem item) {
        super(item);
        this.bitmap = Bitmap.createBitmap(item.bitmap);
    }
}
