/*
 * Keeps a bitmap layer that a DrawingEngine paints into, with selection, fill, clear and move or
 * scale editing. Each change first saves the affected pixels as a RegionAction, so applyAction can
 * swap them back and return the inverse. Strokes, shapes and region updates arrive through the
 * tool listener and are drawn onto canvasBitmap through bitmapCanvas, and a closed selection path
 * enables copy, cut and delete. startEditing crops the content into croppedBitmap for the
 * transform setters to move, and finishEditing bakes it back or restores it.
 */
package com.dalnono.dalrotec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Log;
import android.view.MotionEvent;

import androidx.annotation.Keep;

import com.dalnono.dalrotec.drawingtools.DrawingEngine;
import com.dalnono.dalrotec.EditHistory.HistoryAction;
import com.dalnono.dalrotec.EditHistory.HistoryOwner;

import java.util.UUID;

import app.dialogs.ImageLayer;
import app.dialogs.ImageLayerDefaults;

public class SketchLayer extends BaseLayer implements ImageLayer {
    static {
        // Loads the native library behind findBitmapBounds when the class is first initialised.
        System.loadLibrary("dalrotec-lib");
    }
    // actionType 0: snapshot of a region, 1: snapshot of the content at an origin, 2: transform state only
    private class RegionAction extends LayerState {
        /**
         * originX and originY are the top-left corner; right and bottom are set only by the type 0
         * constructor.
         */
        int actionType ;
        int originX,originY,right,bottom;
        Bitmap bitmap;
        RegionAction(int type) {
            super(SketchLayer.this);
            actionType = type;
        }

        @Override
        public HistoryOwner getOwner() {
            return SketchLayer.this;
        }

        @Override
        public int getByteCount() {
            // Bitmap memory counts toward history size; type 2 entries carry no bitmap and count
            // zero.
            return bitmap != null ? bitmap.getAllocationByteCount() : 0;
        }

        public int getType() {
            return actionType;
        }

        /**
         * Same rectangle as an existing entry but with new pixels; used to build the inverse of a
         * type 0 undo.
         */
        RegionAction(RegionAction regionAction , Bitmap bitmap){
            this(bitmap , regionAction.originX , regionAction.originY , regionAction.right , regionAction.bottom);
        }
        RegionAction(Bitmap b , int x1 , int y1 , int x2, int y2){
            super(SketchLayer.this);
            this.originX = x1 ;
            this.originY = y1;
            this.right = x2 ;
            this.bottom = y2 ;
            this.bitmap = b ;
            actionType = 0 ;
        }

        RegionAction(Bitmap bitmap , int originX , int originY){
            super(SketchLayer.this);
            this.bitmap = bitmap ;
            this.originX = originX ;
            this.originY = originY ;
            actionType = 1 ;
        }

    }
    /**
     * Writes the content bounds of bitmap into bounds as left, top, right, bottom; callers treat
     * equal left and right, or equal top and bottom, as no content.
     */
    @Keep
    private native void findBitmapBounds(Bitmap bitmap , int[] bounds) ;
    private Bitmap croppedBitmap , canvasBitmap;
    private Canvas bitmapCanvas ;
    private Paint copyPaint ;
    private Paint clearPaint ;
    private Paint highlightPaint ;
    private Paint maskPaint;
    private DrawingEngine tool;
    /**
     * Type 1 snapshot made by startEditing, which is pushed on apply or restored on cancel.
     */
    private RegionAction initialState;
    /**
     * Time of the last ACTION_DOWN, used to tell an early second finger from a later one.
     */
    private long lastTouchTime;

    private FillModeListener fillModeListener;
    private TransformModeListener transformModeListener;

    public interface FillModeListener {
        void enterFillMode();
    }
    public interface TransformModeListener {
        void enterTransformMode();
    }

    private Path path;
    /**
     * committing is true between onFill and exitFillMode, pathClosed while a selection is shown,
     * and erasing makes the selection the area outside path rather than inside it.
     */
    private boolean committing,pathClosed,erasing;
    private float boundsWidth=0,boundsHeight=0;
    /**
     * Set by the drawing paths, not derived from the pixels.
     */
    private boolean empty=false;
    /**
     * The field initialiser runs for copies too, so each instance gets its own name.
     */
    private final String uuid = UUID.randomUUID().toString();

    private void beginCommit() {
        committing = true;
        // fillModeListener is called without a null check, so it must be set before a fill starts.
        fillModeListener.enterFillMode();
    }
    private void notifyPathClosed(){
        pathClosed = true;
        // Likewise, transformModeListener must be set before a selection path closes.
        transformModeListener.enterTransformMode();
    }

    /**
     * Renders the selected pixels onto a layer-sized bitmap, crops that to its content, writes
     * left and top into bounds and returns it; when nothing is selected it returns null and leaves
     * bounds untouched.
     */
    private Bitmap renderCroppedBitmap(int[] bounds) {
        Bitmap bitmap = Bitmap.createBitmap(getWidth() , getHeight() , Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);

        if(erasing){
            // Outside selection: copies everything, then punches the path out with DST_OUT.
            c.drawBitmap(canvasBitmap , 0 , 0 ,null);
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            c.drawPath(path,maskPaint);

        }else{
            maskPaint.setXfermode(null);
            // Inside selection: fills the path, then SRC_IN keeps canvas pixels only where the
            // path was drawn.
            c.drawPath(path,maskPaint);
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            c.drawBitmap(canvasBitmap , 0 , 0 ,maskPaint);
        }
        int[] rect = new int[4];
        findBitmapBounds(bitmap,rect);

        if(rect[0] == rect[2] || rect[1] == rect[3] ) return null;

        bounds[0] = rect[0];
        bounds[1] = rect[1];

        // For example, rect (10,20,50,60) gives a 40x40 bitmap, with bounds set to (10,20).
        bitmap = Bitmap.createBitmap(bitmap , rect[0] , rect[1] ,rect[2] - rect[0],rect[3] - rect[1]);
        return bitmap;
    }
    private void erasePath() {
        // With erasing, clears everything outside the path; otherwise, DST_OUT clears the path's
        // inside.
        if (erasing) {
            bitmapCanvas.save();
            bitmapCanvas.clipPath(path, Region.Op.DIFFERENCE);
            bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            bitmapCanvas.restore();
        } else {
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            bitmapCanvas.drawPath(path, maskPaint);
        }
    }
    public Bitmap copySelection(int[] outBounds) {
        // Hides the selection overlay first; path and erasing stay as they are, so the render
        // still uses them.
        exitTransformMode();
        return renderCroppedBitmap(outBounds);
    }
    /**
     * Cuts the selection out of the layer. Unlike deleteSelection, it adds no history action.
     */
    public Bitmap cutSelection(int[] outRegion) {
        exitTransformMode();
        Bitmap croppedBitmap = renderCroppedBitmap(outRegion);
        // Nothing is selected, so it returns before erasing anything.
        if (croppedBitmap == null) {
            return null;
        }
        erasePath();
        notifyInvalidate();
        notifyChanged();
        return croppedBitmap;
    }

    public HistoryAction createSnapshotAction() {
        RegionAction action;
        if(erasing){
            // An outside-path selection can touch any pixel, so the whole bitmap is saved.
            action = new RegionAction(Bitmap.createBitmap(canvasBitmap) , 0 , 0 , canvasBitmap.getWidth(), canvasBitmap.getHeight());
        }else {
            RectF bounds = new RectF();
            path.computeBounds(bounds , false);
            // Left and top clamp to 0; right and bottom add 1 to cover the fractional edge lost by
            // the int cast.
            int boundsX1 = Math.max((int) bounds.left,0);
            int boundsY1 = Math.max((int) bounds.top,0);
            int boundsX2 = (int)bounds.right + 1;
            // Width is limited by the bitmap's right edge: bounds 10.6 to 30.2 on a 25-wide bitmap
            // give x1 10, x2 31 and width min(21,15)=15.
            int width = Math.min(boundsX2 - boundsX1 , canvasBitmap.getWidth() - boundsX1);
            int boundsY2 = (int) bounds.bottom + 1;
            int height = Math.min(boundsY2-boundsY1 , canvasBitmap.getHeight() - boundsY1);
            // createBitmap throws on a zero width or height, so in that case a 1-pixel bitmap at 0
            // is saved instead.
            Bitmap bmp = Bitmap.createBitmap(canvasBitmap , width == 0 ? 0 : boundsX1 , height != 0 ? boundsY1 : 0 ,
                    width == 0 ? 1 : width , height != 0 ? height : 1);
            // The entry keeps the unclamped right and bottom.
            action = new RegionAction(bmp,boundsX1,boundsY1,boundsX2,boundsY2);

        }
        return action;
    }

    public void exitTransformMode(){
        pathClosed = false;
        notifyInvalidate();
        notifyChanged();
    }

    public void deleteSelection(){
        Log.d("SketchLayer", "deleteSelectedPath: ");
        exitTransformMode();
        // The snapshot is pushed before erasePath, so undo restores the deleted pixels.
        HistoryAction regionAction = createSnapshotAction();
        getHistory().addAction(regionAction);
        erasePath();
        notifyInvalidate();
        notifyChanged();
    }

    public void drawLayerInto(DrawableItem drawable) {
        if (drawable.isActive()) {
            throw new IllegalStateException("Drawing layers in editing mode may produce undesirable results");
        }
        // save and restore undo any canvas state the drawable's draw leaves behind.
        bitmapCanvas.save();
        drawable.draw(bitmapCanvas);
        bitmapCanvas.restore();
        empty = false;
    }

    public void copyFrom(DrawableItem drawable) {
        // Both opacities are forced to 1 for the draw and put back afterwards.
        float prevSketchOpacity = getOpacity();
        setOpacity(1);

        float prevDrawableOpacity = drawable.getOpacity();
        drawable.setOpacity(1);

        drawLayerInto(drawable);

        setOpacity(prevSketchOpacity);
        drawable.setOpacity(prevDrawableOpacity);
    }

    public void exitFillMode(boolean commit){
        committing = false;
        if(commit){
            // The fill tool's bitmap holds the fill result, and its content bounds limit the undo
            // snapshot.
            Bitmap srcBitmap = tool.getBrush().getFillTool().getTargetBitmap();
            int[] rect = new int[4] ;
            findBitmapBounds(srcBitmap,rect);

            // An empty fill returns here without pushing history or drawing.
            if(rect[1] == rect[3] || rect[0] == rect[2]) return;

            // Pixels are saved before the fill is drawn over them; otherwise undo would hold the
            // filled pixels.
            Bitmap dst = Bitmap.createBitmap(canvasBitmap , rect[0] , rect[1] , rect[2] - rect[0] , rect[3] - rect[1]);
            getHistory().addAction(new RegionAction(dst,rect[0],rect[1],rect[2],rect[3]));

            // A null paint draws with source-over blending, so the fill lies on top of the
            // existing pixels.
            bitmapCanvas.drawBitmap(srcBitmap,0,0,null);
            empty = false;
        }
        notifyInvalidate();
        notifyChanged();
    }



    @Override
    public void setPosition(float x, float y) {
        // Transform changes apply only while editing; resets made outside editing go through the
        // super setters.
        if(!isActive()) return;
        super.setPosition(x, y);
    }
    @Override
    public void setRotation(Float rotation) {
        if(!isActive()) return;
        super.setRotation(rotation);
    }
    @Override
    public String getName() {
        return uuid;
    }
    @Override
    public long getSize() {
        return ImageLayerDefaults.getSize(this);
    }
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Unpinned layers draw the bitmap as is. Pinned layers draw the cropped bitmap while
        // editing, the tool's rendering during a stroke or pending fill, and otherwise the bitmap
        // plus any selection overlay.
        if(!isPinned())
            canvas.drawBitmap(canvasBitmap,0,0,getPaint());
        else if(isActive()){
            canvas.drawBitmap(croppedBitmap,0,0,getPaint());
        }
        else if(tool.isDrawing() || committing){
            tool.draw(canvas,getPaint());
        }else {
            canvas.drawBitmap(canvasBitmap , 0 , 0 ,getPaint());
            if(pathClosed){
                // An outside-path selection tints everything except the path; otherwise the path
                // itself is filled with the highlight.
                if(erasing){
                    canvas.save();
                    canvas.clipPath( path ,Region.Op.DIFFERENCE);
                    canvas.drawColor(0x502187bb);
                    canvas.restore();
                }
                else
                    canvas.drawPath(path,highlightPaint);
            }
        }
    }
    @Override
    public void setMirrorX(boolean mirror) {
        if(!isActive()) return;
        super.setMirrorX(mirror);
    }
    @Override
    public void setScale(float scale) {
        if(!isActive()) return;
        super.setScale(scale);
    }
    @Override
    public void setMirrorY(boolean mirror) {
        if(!isActive()) return;
        super.setMirrorY(mirror);
    }

    @Override
    public Paint getPaint() {
        // Returns null in the default state, and drawBitmap with a null paint then draws without
        // paint effects.
        if(isDefaultState()) return null ;
        return super.getPaint();
    }

    @Override
    protected float getContentWidth() {
        // Content bounds come from the last startEditing, and copies carry them over.
        return boundsWidth;
    }
    @Override
    protected float getContentHeight() {
        return boundsHeight;
    }
    @Override
    protected LayerState createState() {
        // Type 2 records transform state only, with no pixels.
        return new RegionAction(2);
    }
    @Override
    public DrawableItem copy() {
        return new SketchLayer(this);
    }
    @Override
    public Bitmap getBitmap() {
        // Returns the live bitmap, not a copy.
        return canvasBitmap;
    }
    public boolean isEmpty(){
        return empty;
    }
    public void setBitmap(Bitmap b)
    {
        // Rebinds bitmapCanvas to the new bitmap; empty is left unchanged, and onAttach won't
        // replace it.
        canvasBitmap = b;
        bitmapCanvas = new Canvas(canvasBitmap);
    }
    @Override
    public void clearLayer(){
        super.clearLayer();
        // The whole bitmap is saved as a type 0 entry before the clear, so undo restores it.
        getHistory().addAction(new RegionAction(Bitmap.createBitmap(canvasBitmap) , 0 , 0 , canvasBitmap.getWidth(),canvasBitmap.getHeight()));
        bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        notifyInvalidate();
        notifyChanged();
        empty = true ;
    }
    void setTool(DrawingEngine tool){
        this.tool = tool ;
    }
    @Override
    public void attachTool(boolean attach){
        super.attachTool(attach);
        // The listener is installed only when the layer is pinned.
        if(isPinned())
            tool.setListener(new DrawingEngine.DrawingListener() {
                // Copies the rectangle that is about to change and pushes it as a type 0 entry;
                // callers draw only after this returns.
                private void pushRegionSnapshot(int left, int top, int right, int bottom) {
                    EditHistory.ActionStack history = getHistory();
                    RegionAction action = new RegionAction(
                            canvasBitmap != null
                                    ? Bitmap.createBitmap(canvasBitmap, left, top, right - left, bottom - top)
                                    : null,
                            left,
                            top,
                            right,
                            bottom
                    );
                    history.addAction(action);
                }

                @Override
                public void onFill() {
                    // Until exitFillMode runs, draw lets the tool render this layer.
                    beginCommit();
                }

                @Override
                public void onShapeDrawn(Path path, Paint paint,int left, int top, int right, int bottom) {
                    empty = false;
                    pushRegionSnapshot(left, top, right, bottom);
                    bitmapCanvas.drawPath(path, paint);
                    notifyInvalidate();
                    notifyChanged();
                }

                @Override
                public void onRegionUpdated(Bitmap bitmap, int left, int top, int right, int bottom, boolean dst) {
                    empty = false;
                    pushRegionSnapshot(left, top, right, bottom);
                    // With dst set, copyPaint's SRC mode replaces the region's pixels,
                    // transparency included; otherwise the bitmap blends over them.
                    bitmapCanvas.drawBitmap(bitmap, left, top, dst ? copyPaint : null);
                    notifyInvalidate();
                    notifyChanged();
                }

                @Override
                public void onPathUpdated(Path resultPath) {
                    // A new selection always selects the inside of the path; setErasing can switch
                    // it afterwards.
                    erasing = false;
                    path = resultPath;
                    // close joins the last point to the first, so clipping and filling use a
                    // closed outline.
                    path.close();
                    notifyPathClosed();
                }

                @Override
                public void onRefresh() {
                    notifyInvalidate();
                }
            });

    }

    @Override
    protected void onAttach(Context context) {
        super.onAttach(context);
        // A bitmap is created only when setBitmap or the copy constructor supplied none, and a new
        // one starts empty.
        if(canvasBitmap == null){
            empty = true;
            canvasBitmap = Bitmap.createBitmap(getWidth() , getHeight() , Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(canvasBitmap);
        }
    }
    @Override
    public boolean transformEvent(MotionEvent e) {
        super.transformEvent(e);
        // While editing, touches go only to the base class transform and never reach the tool.
        if(isActive()) return true;
        if(e.getPointerCount() > 1){
            // A second finger arriving more than 500 ms after ACTION_DOWN is passed to
            // handleTouchMove, while an earlier one cancels the stroke; either way the method
            // returns false.
            if(System.currentTimeMillis() - lastTouchTime > 500) tool.handleTouchMove(e);
            else tool.cancelStroke();
            notifyInvalidate();
            return false;
        }
        switch (e.getActionMasked()){
            case MotionEvent.ACTION_CANCEL:
                // Cancel follows the same 500 ms rule.
                if(System.currentTimeMillis() - lastTouchTime > 500) tool.handleTouchMove(e);
                else tool.cancelStroke();
                notifyInvalidate();
                return false;
            case MotionEvent.ACTION_DOWN :
                // At each stroke start, the tool gets the current bitmap as its background.
                tool.setBackground(canvasBitmap);
                lastTouchTime = System.currentTimeMillis();
                break;
        }
        tool.handleTouch(e);
        notifyInvalidate();

        return true;
    }
    public void setErasing(boolean on){
        erasing = on;
        notifyInvalidate();
    }
    /**
     * Crops to the content bounds for transforming. Right and bottom are exclusive: bounds
     * (10,20)-(50,60) give a 40x40 bitmap at (10,20) and boundsWidth 40, and an empty layer a 1x1
     * bitmap. initialState keeps the pre-edit pixels for cancel or undo.
     */
    @Override
    public void startEditing() {
        super.startEditing();
        int[] rect = new int[4];
        findBitmapBounds(canvasBitmap,rect);
        boundsWidth = rect[2] - rect[0] ;
        boundsHeight = rect[3] - rect[1];
        croppedBitmap = Bitmap.createBitmap(canvasBitmap , rect[0] ,rect[1],Math.max(rect[2] - rect[0], 1),Math.max(rect[3] - rect[1], 1));
        initialState = new RegionAction(Bitmap.createBitmap(croppedBitmap),rect[0],rect[1]);
        setPosition(rect[0], rect[1]);
        notifyInvalidate();
    }
    public void setFillModeListener(FillModeListener fillModeListener) {
        this.fillModeListener = fillModeListener;
    }
    public void setTransformModeListener(TransformModeListener transformModeListener) {
        this.transformModeListener = transformModeListener;
    }

    @Override
    public void finishEditing(boolean apply) {
        super.finishEditing(apply);
        if(apply){
            // Clears the canvas, then draws croppedBitmap under the layer transform, so the moved,
            // scaled or rotated content becomes plain pixels.
            bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            bitmapCanvas.save();
            applyTransform(bitmapCanvas);
            bitmapCanvas.drawBitmap(croppedBitmap,0,0,null);
            bitmapCanvas.restore();
            // initialState holds the pixels and origin from before editing, so undo restores them
            // as a type 1 entry.
            getHistory().addAction(initialState);

        }
        else restoreAction(initialState);

        // The super setters bypass the isActive guard of the overrides, so the baked bitmap is
        // drawn untransformed.
        super.setPosition(0,0);
        super.setScale(1);
        super.setRotation(0f);
        super.setMirrorX(false);
        super.setMirrorY(false);

        // croppedBitmap is freed here; draw reads it only while the layer is active.
        croppedBitmap.recycle();
        croppedBitmap = null;
        notifyInvalidate();
        notifyChanged();
    }
    @Override
    public HistoryAction applyAction(HistoryAction action) {
        HistoryAction result ;
        RegionAction regionAction = (RegionAction) action;
        // Type 1: the inverse saves the current content cropped to its bounds. The canvas is then
        // cleared, the stored bitmap is drawn at its origin, and restoreAction resets the
        // transform state.
        if(regionAction.getType() == 1){
            int[] rect = new int[4];
            findBitmapBounds(canvasBitmap,rect);
            // The max with 1 keeps an empty layer's snapshot at 1x1 rather than zero-size.
            Bitmap dst = Bitmap.createBitmap(canvasBitmap,rect[0],rect[1],Math.max(rect[2] -rect[0], 1) ,Math.max(rect[3] - rect[1], 1));
            result = new RegionAction(dst,rect[0],rect[1]);
            bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            bitmapCanvas.drawBitmap(regionAction.bitmap,regionAction.originX,regionAction.originY,null);
            restoreAction(action);
        }
        else if(regionAction.actionType == 0) {
            Bitmap dst = BitmapUtil.cropBitmap(canvasBitmap, regionAction.originX ,regionAction.originY,regionAction.right,regionAction.bottom);
            result = new RegionAction(regionAction, dst);
            // copyPaint's SRC mode puts the saved pixels back exactly, transparent ones included,
            // rather than blending them.
            bitmapCanvas.drawBitmap(regionAction.bitmap,regionAction.originX,regionAction.originY,copyPaint);
            empty = false ;
        }
        else if (regionAction.actionType == 2){
            // Built before restoreAction changes the layer.
            result = new RegionAction(2);
            restoreAction(action);
        }
        else throw new IllegalArgumentException("Undefined action " + action);

        notifyInvalidate();
        notifyChanged();


        return result;
    }
    @Override
    protected void resetDefaults() {
        super.resetDefaults();
    }
    public SketchLayer(int width, int height) {
        super(width, height);
        copyPaint = new Paint(Paint.DITHER_FLAG);
        // SRC mode replaces destination pixels; it is used for undo and for dst region updates.
        copyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        clearPaint = new Paint(Paint.DITHER_FLAG);
        clearPaint.setAntiAlias(true);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        // FILL_AND_STROKE paints the path's outline as well as its interior.
        maskPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        highlightPaint.setColor(0x502187bb);
        highlightPaint.setStyle(Paint.Style.FILL);

        // The super setters bypass the isActive guard, so the layer starts untransformed.
        super.setPosition(0,0);
        super.setScale(1);
        super.setRotation(0f);
        super.setMirrorX(false);
        super.setMirrorY(false);
    }

    public SketchLayer(SketchLayer sketchLayer) {
        super(sketchLayer);
        // Deep-copies the pixels; the tool, listeners and selection path are not copied here.
        canvasBitmap = Bitmap.createBitmap(sketchLayer.canvasBitmap);
        bitmapCanvas = new Canvas(canvasBitmap);
        empty = sketchLayer.empty;
        boundsWidth = sketchLayer.boundsWidth;
        boundsHeight = sketchLayer.boundsHeight;
        copyPaint = new Paint(sketchLayer.copyPaint);
        clearPaint = new Paint(sketchLayer.clearPaint);
        maskPaint = new Paint(sketchLayer.maskPaint);
        highlightPaint = new Paint(sketchLayer.highlightPaint);

        super.setPosition(0,0);
        super.setScale(1);
        super.setRotation(0f);
        super.setMirrorX(false);
        super.setMirrorY(false);
    }
}
