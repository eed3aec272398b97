/*
 * Holds one colour that fills the whole canvas when drawn, with undo through ColorAction entries
 * that each record a previous colour. startEditing saves the colour, and finishEditing either
 * pushes the saved colour as an undo entry or puts it back. applyAction swaps in a stored colour
 * and returns an action holding the colour it replaced. The listener hears colour changes made
 * through setColor or applyAction.
 */
package com.dalnono.dalrotec;

import android.graphics.Canvas;
import android.graphics.Color;

import com.dalnono.dalrotec.EditHistory.HistoryAction;
import com.dalnono.dalrotec.EditHistory.HistoryOwner;

public class ColorLayer extends DrawableItem {
    private class ColorAction implements HistoryAction {
        private int color;
        ColorAction(int color){this.color = color;}

        @Override
        public HistoryOwner getOwner() {
            return ColorLayer.this;
        }

        @Override
        public int getByteCount() {
            return 0;
        }
    }
    public interface ColorChangeListener{
        void onColorChanged(int color);
    }
    private int color, savedColor;
    private ColorChangeListener listener;

    public ColorLayer(int width, int height) {
        super(width, height);
    }
    public int getColor(){ return color;}
    public void setColorChangeListener(ColorChangeListener listener){
        this.listener = listener;
    }
    public void setColor(int color){
        this.color = color;
        if(listener != null) listener.onColorChanged(color);
        notifyInvalidate();
    }


    @Override
    public HistoryAction applyAction(HistoryAction action) {
        // Captured before the swap, so the returned action undoes this one.
        HistoryAction result = new ColorAction(color);
        this.color = ((ColorAction)action).color;
        if(listener != null) listener.onColorChanged(this.color);
        notifyInvalidate();
        notifyChanged();
        return result;
    }
    @Override
    public DrawableItem copy() {
        ColorLayer layer = new ColorLayer(getWidth(), getHeight());
        // Copies only the colour; the listener is not carried over.
        layer.color = color;
        return layer;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // drawColor fills the whole clip, whatever the layer's width and height.
        canvas.drawColor(color);
    }

    @Override
    public void startEditing() {
        super.startEditing();
        savedColor = color;
    }

    @Override
    public void finishEditing(boolean apply) {
        super.finishEditing(apply);
        // savedColor is the colour from before editing, so undoing restores it; on cancel,
        // setColor also tells the listener.
        if(apply) getHistory().addAction(new ColorAction(savedColor));
        else setColor(savedColor);
        notifyChanged();
    }
    @Override
    void resetDefaults() {
        super.resetDefaults();
        color = Color.WHITE;
    }
}
