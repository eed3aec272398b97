/*
 * Gives a layer a ColorGradient brush, which updateBrush writes into the layer's Paint using the
 * layer's position, scale, rotation and the centre of its scaled content. The setters that change
 * brush fields call updateBrush and then notifyInvalidate. Undo snapshots store the brush as a
 * serialized string, and restoreAction parses it back.
 */
package com.dalnono.dalrotec;

import android.content.Context;
import android.graphics.Color;

import com.dalnono.dalrotec.EditHistory.HistoryAction;

import app.dialogs.ColorGradient;

public abstract class BrushLayer extends BaseLayer {
    /**
     * Serializes the brush when the snapshot is built, so later edits to the live brush leave the
     * snapshot unchanged.
     */
    public abstract static class BrushSnapshot extends LayerState{
        private String serializedBrush;
        public BrushSnapshot(BrushLayer layer){
            super(layer);
            this.serializedBrush = ColorGradient.serialize(layer.brush);
        }
    }

    private ColorGradient brush;

    @Override
    protected void restoreAction(HistoryAction action) {
        super.restoreAction(action);
        // A fresh parse replaces the brush object, and updateBrush then pushes it into the Paint.
        brush = ColorGradient.parse(((BrushSnapshot)action).serializedBrush);
        updateBrush();
    }

    public ColorGradient getBrush() {
        return brush;
    }
    protected float getCenterX(){
        // Position plus half the scaled content width; for example, x 100, scale 2 and width 50
        // give 100 + 2*50/2 = 150.
        return getPositionX() + getScaleX() * getContentWidth() / 2;
    }
    protected float getCenterY(){
        return getPositionY() + getScaleY() * getContentHeight()/2;
    }
    public void setBrushIndex(int color){
        // Type 0 with a solid colour, the same setup resetDefaults uses.
        brush.setType(0);
        brush.setSolidColor(color);
        updateBrush();
        notifyInvalidate();
    }
    public void setBrush(ColorGradient brush) {
        // Only swaps the reference; the Paint keeps the old brush until updateBrush next runs.
        this.brush = brush;
    }
    public void setBrushParams(int type,float startX, float startY, float endX, float endY,int[] colors, float[] positions){
        brush.setType(type);
        brush.setStartPoint(new float[]{startX, startY});
        brush.setEndPoint(new float[]{endX , endY});
        brush.setColors(colors);
        brush.setPositions(positions);
        brush.setSolidColor(Color.WHITE);
        updateBrush();
        notifyInvalidate();
    }

    protected void updateBrush(){
        // Reads the transform at call time, so the Paint matches the transform only as of the last
        // call.
        brush.applyTo(getPaint(),new float[]{getPositionX(),getPositionY()} , getScaleX() , getScaleY(),getRotation(),getCenterX() , getCenterY());
    }
    @Override
    protected void resetDefaults() {
        super.resetDefaults();
        brush = new ColorGradient();
        brush.setType(0);
        brush.setSolidColor(Color.WHITE);
    }
    @Override
    protected void onAttach(Context context) {
        super.onAttach(context);
        updateBrush();
    }

    public BrushLayer(int width, int height) {
        super(width, height);
        brush = new ColorGradient();
    }

    public BrushLayer(BrushLayer layer){
        super(layer);
        // Round-trips through serialize and parse, so the copy owns a separate gradient.
        brush = ColorGradient.parse(ColorGradient.serialize(layer.brush));
    }
}
