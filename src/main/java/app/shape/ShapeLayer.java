package app.shape;

import android.graphics.Paint;

import com.dalnono.dalrotec.BrushLayer;
import com.dalnono.dalrotec.EditHistory;

/**
 * A layer drawn as a geometric figure with its brush, either filled or as an outline.
 */
public abstract class ShapeLayer extends BrushLayer {
    /**
     * Outline width in layer units at a stroke scale of 1.
     */
    private static final float STROKE_WIDTH = 8f;

    private boolean stroke;
    private float strokeScale = 1f;
    private boolean keepAspectRatio;

    public ShapeLayer(int width, int height) {
        super(width, height);
        applyStroke();
    }

    protected ShapeLayer(ShapeLayer otherLayer) {
        super(otherLayer);
        stroke = otherLayer.stroke;
        strokeScale = otherLayer.strokeScale;
        keepAspectRatio = otherLayer.keepAspectRatio;
        applyStroke();
    }

    private void applyStroke() {
        Paint paint = getPaint();
        paint.setStyle(stroke ? Paint.Style.STROKE : Paint.Style.FILL);
        paint.setStrokeWidth(STROKE_WIDTH * strokeScale);
    }

    public void setStroke(boolean stroke) {
        this.stroke = stroke;
        applyStroke();
        notifyInvalidate();
    }

    public boolean isStroke() {
        return stroke;
    }

    public void setStrokeScale(float strokeScale) {
        this.strokeScale = strokeScale;
        applyStroke();
        notifyInvalidate();
    }

    public float getStrokeScale() {
        return strokeScale;
    }

    public void setKeepAspectRatio(boolean keepAspectRatio) {
        this.keepAspectRatio = keepAspectRatio;
    }

    /**
     * Called after the shape's size changed: the brush is placed again around the new centre.
     */
    protected void updateBounds() {
        updateBrush();
    }

    /**
     * Restores the given state and returns the state it replaced.
     */
    @Override
    public EditHistory.HistoryAction applyAction(EditHistory.HistoryAction action) {
        EditHistory.HistoryAction inverse = createState();
        restoreAction(action);
        return inverse;
    }

    @Override
    protected void restoreAction(EditHistory.HistoryAction action) {
        super.restoreAction(action);
        TransformState state = (TransformState) action;
        stroke = state.stroke;
        strokeScale = state.strokeScale;
        applyStroke();
    }

    /**
     * Transform, brush and outline of a shape.
     */
    public static class TransformState extends BrushSnapshot {
        private final ShapeLayer layer;
        private final boolean stroke;
        private final float strokeScale;

        public TransformState(ShapeLayer layer) {
            super(layer);
            this.layer = layer;
            this.stroke = layer.stroke;
            this.strokeScale = layer.strokeScale;
        }

        @Override
        public EditHistory.HistoryOwner getOwner() {
            return layer;
        }
    }
}
