/*
 * Draws one line of text on a BrushLayer, using a Typeface built from a family name and a style,
 * and records text edits in the edit history. A TextLayerState captures text, family and style at
 * the moment it is constructed. startEditing keeps one such snapshot, and finishEditing either
 * pushes it to the history or restores it. applyAction takes a fresh snapshot before restoring the
 * given state and returns that snapshot as the inverse action. The Paint's typeface is rebuilt on
 * attach and on each family or style change, and measured text size serves as the content width
 * and height.
 */
package com.dalnono.dalrotec;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;

public class TextLayer extends BrushLayer {


    private String text;


    private String fontFamily;


    private int fontStyle;

    private TextLayerState savedState;


    /**
     * The field initializers read the layer's current values, so each instance is a snapshot of
     * text, family and style taken when it is created.
     */
    private class TextLayerState extends BrushSnapshot {
        private String text = TextLayer.this.text;
        private String fontFamily = TextLayer.this.fontFamily;
        private int fontStyle = TextLayer.this.fontStyle;

        TextLayerState() {
            super(TextLayer.this);
        }

        @Override
        public EditHistory.HistoryOwner getOwner() {
            return TextLayer.this;
        }


        @Override
        public String toString() {
            return "TextState contains : " + TextLayer.this.toString();
        }
    }

    /***********************************************************************
     *
     * Constructors
     *
     ***********************************************************************/

    public TextLayer(int width, int height) {
        super(width, height);
    }

    /**
     * Only "default", "serif", "sans_serif" and "monospace" are accepted; any other name throws.
     * The chosen base face is combined with fontStyle and set on the layer's Paint.
     */
    private void applyTypeface(){

        Typeface tp = null;

        if(fontFamily.equals("default")){
            tp = Typeface.DEFAULT;
        } else if(fontFamily.equals("serif")){
            tp = Typeface.SERIF;
        } else if(fontFamily.equals("sans_serif")){
            tp = Typeface.SANS_SERIF;
        } else if(fontFamily.equals("monospace")){
            tp = Typeface.MONOSPACE;
        } else {
            throw new IllegalArgumentException("Please pass a valid family name");
        }

        Typeface typeface=Typeface.create(tp, fontStyle);

        getPaint().setTypeface(typeface);
    }

    @Override
    protected void restoreAction(EditHistory.HistoryAction action) {
        super.restoreAction(action);


        // The action must be a TextLayerState, or the cast throws ClassCastException.
        TextLayerState state = (TextLayerState) action;

        text = state.text;
        fontFamily = state.fontFamily;
        fontStyle = state.fontStyle;


        notifyInvalidate();
        notifyChanged();
    }

    @Override
    protected LayerState createState() {
        return new TextLayerState();

    }
    /***********************************************************************
     *
     * Public methods
     *
     ***********************************************************************/

    public String getFontFamily() {
        return fontFamily;
    }



    public int getFontStyle() {
        return fontStyle;
    }



    public String getText() {
        return text;
    }

    public void setFontFamily(String fontFamily){
        this.fontFamily = fontFamily;
        applyTypeface();
        notifyInvalidate();
    }

    @Override
    protected float getContentHeight() {
        Rect bounds = new Rect();
        getPaint().getTextBounds(text, 0, text.length(), bounds);

        // bounds.top is negative above the baseline, so top -30 and bottom 8 give a height of 38.
        return bounds.bottom - bounds.top;
    }

    public void setFontStyle(int fontStyle){
        this.fontStyle = fontStyle;
        applyTypeface();
        notifyInvalidate();
    }

    public void setText(String text) {
        this.text =  text;
    }

    @Override
    protected float getContentWidth() {
        return getPaint().measureText(text);
    }

    @Override
    public EditHistory.HistoryAction applyAction(EditHistory.HistoryAction action) {
        // The snapshot is taken before restoreAction, so it holds the state being replaced and can
        // undo this step.
        TextLayerState redoAction = new TextLayerState();

        restoreAction(action);

        return redoAction;
    }


    @Override
    public void draw(Canvas canvas){
        super.draw(canvas);

        // The content height is used as the baseline y, which puts the text roughly its own height
        // below the layer's origin.
        canvas.drawText(text, 0, getContentHeight(), getPaint());
    }



    @Override
    public DrawableItem copy() {
        return new TextLayer(this);
    }


    @Override
    public void startEditing(){
        super.startEditing();

        // The pre-edit state is captured here. finishEditing later either records it in the history
        // or reverts to it.
        savedState = new TextLayerState();
        notifyInvalidate();
    }



    @Override
    public void finishEditing(boolean apply) {
        super.finishEditing(apply);

        if(apply) {
            // Pushes the state captured by startEditing, so undo returns to how the text looked
            // before editing.
            getHistory().addAction(savedState);
            notifyInvalidate();
            notifyChanged();
        } else {
            // On cancel the layer reverts to the state captured by startEditing.
            restoreAction(savedState);
        }
    }

    @Override
    protected void resetDefaults() {
        super.resetDefaults();

        // These defaults make sure applyTypeface finds a known family name.
        text = "SketchBook";
        fontFamily = "default";
        fontStyle = Typeface.NORMAL;
    }

    @Override
    protected void onAttach(Context context) {
        super.onAttach(context);

        // The text size comes from a dimension resource, and the typeface is then rebuilt on the
        // same Paint.
        getPaint().setTextSize(context.getResources().getDimension(R.dimen.default_text_layer_font_size));
        applyTypeface();

    }


    /***********************************************************************
     *
     * package private methods.
     *
     ***********************************************************************/

    TextLayer(TextLayer otherLayer){
        super(otherLayer);
        // The String references are shared, and strings are immutable, so a later setText on
        // either layer does not change the other.
        text = otherLayer.text;

        fontFamily = otherLayer.fontFamily;
        fontStyle = otherLayer.fontStyle;
    }
}
