package com.dalnono.dalrotec;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the ordered layer stack, index 0 drawn first, and applies LayerAction undo/redo entries.
 * Each applied action returns its own inverse for the history to keep.
 */
public class LayerManager implements EditHistory.HistoryOwner {



    private EditHistory.ActionStack history;

    private DrawableItem selectedLayer;

    private ChangeListener changeListener;

    private LayerListener listener;



    /**
     * Raw list of DrawableItem. Index 0 is the bottom of the stack, and getColorLayer expects a
     * ColorLayer there.
     */
    private List layers = new ArrayList();

    /**
     * Kept so that layers inserted or restored later get the same scale as those already in the
     * stack.
     */
    private float scale = 1f;


    /**
     * Adds a layer to the the stack of layers. If there is a selected layer,
     * the newly added layer will be added above to the selected layer.
     * @param item The layer to be added
     * @param animate Whether to animate the insertion or not
     */
    void addLayer(DrawableItem item, boolean animate) {
        int layerIndex;
        if(selectedLayer != null){
            layerIndex = layers.indexOf(selectedLayer) + 1;
        } else {
            layerIndex = layers.size();
        }

        // The ADD entry stores only the index. Undoing it removes whatever layer sits at that
        // index, so the stack must be back in this state when it is undone.
        LayerManager.LayerAction action = new LayerManager.LayerAction(layerIndex);
        action.setAction(LayerAction.ADD);
        history.addAction(action);

        // With a selected layer at index 2, the new layer goes to index 3 and layers above shift
        // up by one. With no selection it goes on top.
        layers.add(layerIndex, item);
        item.setDisplayScale(scale);
        listener.onLayerInserted(item, layers.indexOf(item), animate);
    }



    /**
     * Inserts a layer in the stack of layers. If an action has been passed to the
     * method, then the layer will inserted into the index specified in the
     * action.
     * @param layer The layer to insert
     * @param action Has to be of instance {@code LayerAction}
     * @param animate Whether to animate the insertion or not
     * @return The action that identifies this insert.
     */
    LayerAction insertLayer(DrawableItem layer, EditHistory.HistoryAction action, boolean animate) {
        int layerIndex;
        if(action != null){
            final LayerAction layerAction = (LayerAction) action;
             layerIndex = layerAction.arg0;
        } else if(selectedLayer != null){
            layerIndex = layers.indexOf(selectedLayer) + 1;
        } else {
            layerIndex = layers.size();
        }

        // The returned ADD action is not pushed onto the history here. The caller decides whether
        // and where to record it.
        LayerManager.LayerAction addAction = new LayerManager.LayerAction(layerIndex);
        addAction.setAction(LayerAction.ADD);

        // A LayerAction passed in must carry an index in 0..size, or add throws
        // IndexOutOfBoundsException.
        layers.add(layerIndex, layer);
        layer.setDisplayScale(scale);
        listener.onLayerInserted(layer, layers.indexOf(layer), animate);
        return addAction;
    }


    /**
     * Applies an action to undo or redo an operation.
     * @param action an action that encapsulates an operation that this LayerManager
     *               can do. The action can be undo action of the operation
     * @return a new action that can be used to undo this operation
     */
    @Override
    public EditHistory.HistoryAction applyAction(EditHistory.HistoryAction action) {
        final LayerAction layerAction = (LayerAction) action;
        LayerAction inverseAction = null;
        switch (layerAction.action){
            case LayerAction.ADD:
                    // The REMOVE inverse keeps a reference to the layer so redo can put that same
                    // object back at arg0.
                    inverseAction = new LayerAction((DrawableItem) layers.get(layerAction.arg0), layerAction.arg0);
                    inverseAction.setAction(LayerAction.REMOVE);
                    listener.onLayerRemoved((DrawableItem) layers.get(layerAction.arg0));
                    layers.remove(layerAction.arg0);
                break;

            case LayerAction.REMOVE:
                inverseAction = new LayerAction(layerAction.arg0);
                inverseAction.setAction(LayerAction.ADD);
                DrawableItem item = layerAction.layer;
                item.setDisplayScale(scale);
                layers.add(layerAction.arg0, item);
                listener.onLayerInserted(item, layerAction.arg0, false);
                break;

            case LayerAction.MOVE:
                // moveLayer records arg0 as the old index and arg1 as the new one. This moves the
                // item from arg1 back to arg0, and the inverse swaps the two indices.
                inverseAction = new LayerAction(layerAction.arg1, layerAction.arg0);
                inverseAction.setAction(LayerAction.MOVE);
                DrawableItem movingItem = (DrawableItem) layers.get(layerAction.arg1);
                layers.remove(movingItem);
                layers.add(layerAction.arg0, movingItem);
                listener.onLayerMoved(layerAction.arg1, layerAction.arg0);
                break;

            case LayerAction.TOGGLE_VISIBILITY:
                inverseAction = new LayerAction(layerAction.layer);
                inverseAction.setAction(LayerAction.TOGGLE_VISIBILITY);
                layerAction.layer.setVisible(!layerAction.layer.isVisible());
                listener.onLayerVisibilityChanged(layerAction.layer);
                break;

            case LayerAction.MERGE_PAIR:
                // arg0 holds the merged result. The UNMERGE_PAIR inverse must be built from it
                // before topItem is reassigned below.
                DrawableItem topItem = (DrawableItem) layers.remove(layerAction.arg0);
                listener.onLayerRemoved(topItem);

                inverseAction = new LayerAction(topItem, layerAction.arg0);
                inverseAction.setAction(LayerAction.UNMERGE_PAIR);

                DrawableItem bottomLayer = layerAction.layer;
                bottomLayer.setDisplayScale(scale);

                topItem = layerAction.otherLayer;
                topItem.setDisplayScale(scale);

                // Both inserts use arg0, so the second one pushes the first up. otherLayer ends at
                // arg0 and layer at arg0 + 1, which is the order mergeWithPrevious recorded.
                layers.add(layerAction.arg0, bottomLayer);
                listener.onLayerInserted(bottomLayer, layerAction.arg0, false);

                layers.add(layerAction.arg0, topItem);
                listener.onLayerInserted(topItem, layerAction.arg0, false);
                break;

            case LayerAction.UNMERGE_PAIR:
                // The pair is read with the lower layer at arg0 and the upper at arg0 + 1. The
                // MERGE_PAIR inverse stores them in the same layer/otherLayer order
                // mergeWithPrevious uses.
                topItem = (DrawableItem) layers.get(layerAction.arg0 + 1);
                bottomLayer = (DrawableItem) layers.get(layerAction.arg0);

                inverseAction = new LayerAction(layerAction.arg0, topItem, bottomLayer);
                inverseAction.setAction(LayerAction.MERGE_PAIR);

                layers.remove(topItem);
                listener.onLayerRemoved(topItem);
                layers.remove(bottomLayer);
                listener.onLayerRemoved(bottomLayer);


                layerAction.layer.setDisplayScale(scale); // This layer the result of merging bottom and top

                layers.add(layerAction.arg0, layerAction.layer);
                listener.onLayerInserted(layerAction.layer, layerAction.arg0, false);

                break;

            case LayerAction.MERGE:
                DrawableItem layer = (DrawableItem) layers.remove(layerAction.arg0);
                listener.onLayerRemoved(layer);

                // arg1 of the UNMERGE inverse is the number of restored layers. UNMERGE later
                // takes that many consecutive layers starting at arg0.
                inverseAction = new LayerAction(layer, layerAction.arg0, layerAction.layerList.size());
                inverseAction.setAction(LayerAction.UNMERGE);

                for(int i = 0; i < layerAction.layerList.size(); i++){
                    layer = (DrawableItem) layerAction.layerList.get(i);

                    // Scale the restored layers to fit the current scale
                    layer.setDisplayScale(scale);

                    // The layers are restored in list order into consecutive slots. For example,
                    // three layers with arg0 = 4 land at indices 4, 5 and 6.
                    layers.add(layerAction.arg0 + i, layer);
                    listener.onLayerInserted(layer, layerAction.arg0+i, false);
                }

                break;

            case LayerAction.UNMERGE:
                // Copied into a separate list first, because removing while indexing from arg0
                // would shift the positions being read.
                List<DrawableItem> originalLayers = new ArrayList<>();
                for(int i = 0; i < layerAction.arg1; i++){
                    originalLayers.add((DrawableItem) layers.get(layerAction.arg0 + i));
                }

               inverseAction = new LayerAction(layerAction.arg0, originalLayers);
               inverseAction.setAction(LayerAction.MERGE);


               for(DrawableItem originalLayer : originalLayers){
                   layers.remove(originalLayer);
                   listener.onLayerRemoved(originalLayer);
               }


                layerAction.layer.setDisplayScale(scale);
                layers.add(layerAction.arg0, layerAction.layer);
                listener.onLayerInserted(layerAction.layer, layerAction.arg0, false);


                break;
        }

        // Called for every applied undo/redo step. The direct edit methods below do not call it.
        changeListener.onChanged();
        return inverseAction;
    }


    /**
     * Hide/show the item
     * @param item The item to toggle its visibility
     */
    void toggleVisibility(DrawableItem item){
        // The action records only the layer and not the state. Applying it always flips the
        // current visibility, so undo and redo are the same operation.
        LayerAction action = new LayerAction(item);
        action.setAction(LayerAction.TOGGLE_VISIBILITY);
        history.addAction(action);

        item.setVisible(!item.isVisible());
        listener.onLayerVisibilityChanged(item);
    }


    void drawLayers(Canvas canvas) {
        // Drawn bottom to top so later layers paint over earlier ones. save/restore keeps each
        // item's canvas changes from leaking into the next item.
        for(DrawableItem item : (List<DrawableItem>) layers){
            if(item.isVisible()){
                canvas.save();
                item.draw(canvas);
                canvas.restore();
            }
        }
    }



    public ColorLayer getColorLayer(){
        // Throws ClassCastException if index 0 is not a ColorLayer, and
        // IndexOutOfBoundsException on an empty stack.
        return (ColorLayer) layers.get(0);
    }

    public List<DrawableItem> getList() {
        // A copy, so callers can reorder or clear it without changing the stack.
        return new ArrayList<>(layers);
    }


    public int getPixel(float x, float y) {
        // Renders every visible layer into a 1x1 bitmap. Translating by (-x, -y) puts the point
        // (x, y) on pixel (0, 0). Returns 0 (fully transparent) where nothing is drawn.
        Bitmap colorBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Canvas colorBitmapCanvas = new Canvas(colorBitmap);
        colorBitmapCanvas.translate(-x, -y);
        drawLayers(colorBitmapCanvas);
        return colorBitmap.getPixel(0, 0);
    }

    public DrawableItem getSelected() {
        return selectedLayer;
    }

    boolean isSelectedActive(){
        // Requires a selected layer. Whether it is being edited, which is what
        // LayerView.isSelectedActive reports.
        return selectedLayer.isActive();
    }


    void mergeWithPrevious(DrawableItem layer, SketchLayer result){
        // Requires layer to sit at index 1 or above so that a layer exists below it.
        result.setDisplayScale(scale);

        int bottomLayerIndex = layers.indexOf(layer) - 1;

        DrawableItem bottomLayer = (DrawableItem) layers.get(bottomLayerIndex);

        // Both sources are drawn at scale 1 so the result is rendered at full size, and then they
        // are restored to the current scale.
        bottomLayer.setDisplayScale(1f);
        layer.setDisplayScale(1f);

        // The lower layer is drawn first so the upper layer's pixels cover it.
        result.drawLayerInto(bottomLayer);
        result.drawLayerInto(layer);

        // Re scale the layers i.e increase back
        bottomLayer.setDisplayScale(scale);
        layer.setDisplayScale(scale);

        // The original pair is kept in the action so undo can put them back in place of the
        // result.
        LayerAction mergeAction = new LayerAction(bottomLayerIndex, layer, bottomLayer);
        mergeAction.setAction(LayerAction.MERGE_PAIR);
        history.addAction(mergeAction);

        layers.remove(layer);
        listener.onLayerRemoved(layer);

        layers.remove(bottomLayer);
        listener.onLayerRemoved(bottomLayer);

        layers.add(bottomLayerIndex, result);
        listener.onLayerInserted(result, bottomLayerIndex, false);

    }

    /**
     * The parameter hides the field. It must list the layers in stack order as one contiguous run,
     * because undo reinserts them at index, index + 1, and so on.
     */
    void mergeLayers(List<DrawableItem> layers, SketchLayer result) {
        result.setDisplayScale(scale);
        for(DrawableItem item : layers){
            item.setDisplayScale(1f); // Bring back the layer to its original scale
            result.drawLayerInto(item);
            item.setDisplayScale(scale); // return the layer back to how it was, in case we would later want to undo this action
        }

        // The result takes the position of the first listed layer.
        int index = this.layers.indexOf(layers.get(0));


        LayerAction mergeAction = new LayerAction(index, layers);
        mergeAction.setAction(LayerAction.MERGE);
        history.addAction(mergeAction);

        for(DrawableItem item : layers){
            this.layers.remove(item);
            listener.onLayerRemoved(item);
        }

        this.layers.add(index, result);
        listener.onLayerInserted(result, index, false);

    }

    void moveLayer(int oldIndex, int newIndex){

        // The listener is not called here. Only the list and the history entry change.
        LayerAction action = new LayerAction(oldIndex, newIndex);
        action.setAction(LayerAction.MOVE);
        history.addAction(action);

        DrawableItem item = (DrawableItem) layers.get(oldIndex);
        // Removing first shifts later indices. With oldIndex 1 and newIndex 3 on a 5-layer stack,
        // the item ends at index 3 of the final list.
        layers.remove(oldIndex);
        layers.add(newIndex,item);
    }


    /**
     * Removes a layer from the stack of layers.
     * @param layer The layer to remove.
     */
    void removeLayer(DrawableItem layer){
        int whichLayer = layers.indexOf(layer);
        LayerAction action = new LayerAction(layer, whichLayer);
        action.setAction(LayerAction.REMOVE);
        history.addAction(action);

        layers.remove(whichLayer);
        listener.onLayerRemoved(layer);
    }


    /**
     * Removes a layer from the stack of layers.
     * @param layer The layer to remove.
     * @return an action representing this "remove" process.
     */
    EditHistory.HistoryAction detachLayer(DrawableItem layer){
        // Same as removeLayer but records nothing in the history. The caller gets the REMOVE
        // action to record or discard.
        int whichLayer = layers.indexOf(layer);
        LayerAction action = new LayerAction(layer, whichLayer);
        action.setAction(LayerAction.REMOVE);

        layers.remove(whichLayer);
        listener.onLayerRemoved(layer);

        return action;
    }


    void setChangeListener(ChangeListener changeListener){
        this.changeListener = changeListener;
    }



    void setLayers(List layers){
        // The given list becomes the stack itself, not a copy, so later changes made through
        // either reference are shared.
        this.layers = layers;
    }


    public void setLayerListener(LayerListener listener) {
        this.listener = listener;
    }

    public void setHistoryListener(EditHistory.ActionStack history) {
        this.history = history;
    }

    void setScale(float newScale){
        scale = newScale;
        // Stored first so that any layer added afterwards picks up the new scale too.
        for(DrawableItem layer : (List<DrawableItem>) layers){
            layer.setDisplayScale(newScale);
        }
    }


    public void setSelected(DrawableItem layer){
        // layer must not be null, because getClass() is called for the log line.
        FirebaseCrashlytics.getInstance().log("setLayerSelected " + layer.getClass());
        // Only the selected layer takes the drawing engine's strokes.
        if (selectedLayer != null) selectedLayer.attachTool(false);
        selectedLayer = layer;
        layer.attachTool(true);
    }

    /**
     * The changes done to one or more of LayerManager's layers
     */
    public interface LayerListener{
        void onLayerVisibilityChanged(DrawableItem layer);
        void onLayerMoved(int fromPosition, int toPosition);
        void onLayerInserted(DrawableItem insertedLayer, int position, boolean animate);
        void onLayerRemoved(DrawableItem removedLayer);
    }

    interface ChangeListener {
        void onChanged();
    }

    /**
     * An action that encapsulates a layer operation. Like adding, deleting,
     * changing visibility of, etc..
     */
    class LayerAction implements EditHistory.HistoryAction {

        static final int ADD = 0;
        static final int REMOVE = 1;
        static final int MOVE = 2;

        static final int TOGGLE_VISIBILITY = 3;

        static final int MERGE_PAIR = 4;
        static final int UNMERGE_PAIR = 5;

        static final int MERGE = 6;
        static final int UNMERGE = 7;

        int action;

        /**
         * What arg0 and arg1 mean depends on action: a single index, old and new indices for MOVE,
         * or a start index and a count for UNMERGE.
         */
        int arg0;
        int arg1;

        private List layerList;

        DrawableItem layer;

        DrawableItem otherLayer; // The second layer of a MERGE_PAIR action

        LayerAction(DrawableItem item) {
            layer = item;
        }

        LayerAction(DrawableItem item, int position) {
            layer = item;
            arg0 = position;
        }

        LayerAction(int position) {
            arg0 = position;
        }

        LayerAction(int position0, int position1) {
            arg0 = position0;
            arg1 = position1;

        }

        LayerAction(DrawableItem layer, int position0, int position1) {
            this.layer = layer;
            arg0 = position0;
            arg1 = position1;
        }

        LayerAction(int position,List layerList){
            this.arg0 = position;
            this.layerList = layerList;
        }

        LayerAction(int position, DrawableItem layer0, DrawableItem layer1) {
            arg0 = position;
            layer = layer0;
            otherLayer = layer1;
        }


        @Override
        public int getByteCount() {
            // Only bitmap memory of layer and layerList is counted, so the history can weigh
            // entries by size.
            int bytes = getLayerBytes(layer);

            if(layerList != null){
                for(DrawableItem item : (List<DrawableItem>)layerList){
                    bytes += getLayerBytes(item);
                }
            }

            return bytes;
        }

        private int getLayerBytes(DrawableItem item) {
            int bytes = 0;
            // A SketchLayer without a bitmap counts as 0 bytes. Items that are neither type also
            // count as 0.
            if(item instanceof SketchLayer){
                Bitmap layerBitmap = ((SketchLayer) item).getBitmap();
                bytes = (layerBitmap != null) ? layerBitmap.getAllocationByteCount() : 0;
            } else if(item instanceof BitmapItem){
                bytes = ((BitmapItem) item).getBitmap().getAllocationByteCount();
            }
            return bytes;
        }

        @Override
        public EditHistory.HistoryOwner getOwner() {
            return LayerManager.this;
        }

        public void setAction(int action) {
            this.action = action;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) return true;
            if (object == null || getClass() != object.getClass())
                return false;

            // layerList is ignored here and in hashCode, which keeps the two consistent.
            LayerAction that = (LayerAction) object;

            if (action != that.action)
                return false;
            if (arg0 != that.arg0)
                return false;
            if (arg1 != that.arg1)
                return false;
            if (layer != null ? !layer.equals(that.layer) : that.layer != null)
                return false;
            return otherLayer != null ? otherLayer.equals(that.otherLayer) : that.otherLayer == null;
        }

        @Override
        public int hashCode() {
            int result = action;
            result = 31 * result + arg0;
            result = 31 * result + arg1;
            result = 31 * result + (layer != null ? layer.hashCode() : 0);
            result = 31 * result + (otherLayer != null ? otherLayer.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "LayersAction{" +
                    "action=" + action +
                    ", arg0=" + arg0 +
                    ", arg1=" + arg1 +
                    ", mLayer=" + layer +
                    '}';
        }
    }

}
