/*
 * Keeps a straight or curved shape as a list of points and draws it as an android Path. The same
 * point array is used for drawing, for the content size the base layer measures, and for the
 * CurveState snapshots that undo and cancel restore. startEditing takes a snapshot before any
 * change, and finishEditing then either pushes that snapshot onto the history or restores it, so
 * the two calls must come in that order.
 */
package app.shape;

import android.graphics.Canvas;
import android.graphics.Path;

import com.dalnono.dalrotec.BaseLayer;
import com.dalnono.dalrotec.DrawableItem;
import com.dalnono.dalrotec.EditHistory;

/**
 * A line (type 4), quadratic curve (5) or cubic curve (6) drawn with the layer's brush. The points
 * are the Bezier points in order, in layer units: the first and last are the ends, any between
 * them the control points.
 */
public class CurveLayer extends ShapeLayer {
    public static final int LINE = 4;
    public static final int QUADRATIC = 5;
    public static final int CUBIC = 6;

    private int curveType = LINE;
    private float[][] points = new float[2][];
    private final Path path = new Path();
    private CurveState savedState;

    public CurveLayer(int canvasWidth, int canvasHeight) {
        super(canvasWidth, canvasHeight);
        setStroke(true);
    }

    /**
     * Used by copy(); the points are deep-copied, so editing the copy leaves this layer's arrays
     * untouched.
     */
    private CurveLayer(CurveLayer otherLayer) {
        super(otherLayer);
        curveType = otherLayer.curveType;
        points = copyPoints(otherLayer.points);
    }

    /**
     * Clones each inner array and keeps the outer length; null slots stay null, so a half-set
     * curve copies as half-set.
     */
    private static float[][] copyPoints(float[][] points) {
        float[][] copy = new float[points.length][];
        for (int i = 0; i < points.length; i++) {
            if (points[i] != null) copy[i] = points[i].clone();
        }
        return copy;
    }

    /**
     * Sets the type and puts the points inside a width x height box.
     */
    public void setCurve(int curveType, float width, float height) {
        this.curveType = curveType;
        // Example: CUBIC in a 90 x 60 box gives (0,30), (30,0), (60,60), (90,30), with the ends at
        // mid-height and the control points at the thirds touching top and bottom. Any other type,
        // LINE included, gets the horizontal line through the middle.
        switch (curveType) {
            case QUADRATIC:
                points = new float[][]{{0, height}, {width / 2, 0}, {width, height}};
                break;
            case CUBIC:
                points = new float[][]{{0, height / 2}, {width / 3, 0}, {width * 2 / 3, height}, {width, height / 2}};
                break;
            default:
                points = new float[][]{{0, height / 2}, {width, height / 2}};
        }
        notifyInvalidate();
    }

    public void setCurveType(int curveType) {
        this.curveType = curveType;
    }

    public int getCurveType() {
        return curveType;
    }

    /**
     * Two, three or four points for types 4, 5 and 6. A null slot leaves the curve undrawn.
     */
    public void setPoints(float[][] points) {
        this.points = points;
        notifyInvalidate();
    }

    public float[][] getPoints() {
        return points;
    }

    @Override
    protected float getContentWidth() {
        // The largest x among the non-null points, starting from 0, so negative coordinates add
        // nothing; the points (0,30) and (90,30) give 90.
        float width = 0;
        for (float[] point : points) {
            if (point != null) width = Math.max(width, point[0]);
        }
        return width;
    }

    @Override
    protected float getContentHeight() {
        float height = 0;
        for (float[] point : points) {
            if (point != null) height = Math.max(height, point[1]);
        }
        return height;
    }

    @Override
    public void draw(Canvas canvas) {
        // Both exits restore this save, so the transform applied by super.draw does not carry over
        // to later drawing.
        canvas.save();
        super.draw(canvas);
        // A single null slot stops drawing before the path is built, because the code below
        // indexes points without checks.
        for (float[] point : points) {
            if (point == null) {
                canvas.restore();
                return;
            }
        }
        path.reset();
        path.moveTo(points[0][0], points[0][1]);
        // The type decides how many points are read: 3 for quadratic, 4 for cubic and 2 otherwise.
        // Extra points are ignored, and the array must hold at least as many points as its type
        // needs.
        if (curveType == QUADRATIC) {
            path.quadTo(points[1][0], points[1][1], points[2][0], points[2][1]);
        } else if (curveType == CUBIC) {
            path.cubicTo(points[1][0], points[1][1], points[2][0], points[2][1], points[3][0], points[3][1]);
        } else {
            path.lineTo(points[1][0], points[1][1]);
        }
        canvas.drawPath(path, getPaint());
        canvas.restore();
    }

    @Override
    public void startEditing() {
        super.startEditing();
        // The snapshot copies the type and points now, so later edits to the live fields leave it
        // unchanged.
        savedState = new CurveState();
        notifyInvalidate();
    }

    /**
     * Apply records the state from startEditing for undo; cancel returns to it.
     */
    @Override
    public void finishEditing(boolean apply) {
        super.finishEditing(apply);
        if (apply) {
            // Undoing this entry through applyAction puts the curve back as it was before the
            // edit.
            getHistory().addAction(savedState);
            notifyInvalidate();
            notifyChanged();
        } else {
            restoreAction(savedState);
        }
    }

    @Override
    protected void restoreAction(EditHistory.HistoryAction action) {
        super.restoreAction(action);
        // Only CurveState actions are expected here. The points are copied again so that the
        // stored state stays intact when the layer is edited after an undo.
        CurveState state = (CurveState) action;
        curveType = state.curveType;
        points = copyPoints(state.points);
        notifyInvalidate();
        notifyChanged();
    }

    @Override
    protected BaseLayer.LayerState createState() {
        // ShapeLayer.applyAction calls this to capture the inverse before restoring, which lets
        // redo return to the current curve.
        return new CurveState();
    }

    @Override
    public DrawableItem copy() {
        return new CurveLayer(this);
    }

    /**
     * The field initialisers run right after super(), so they read the enclosing layer's type and
     * points at the moment the state is built.
     */
    private class CurveState extends ShapeLayer.TransformState {
        private final int curveType = CurveLayer.this.curveType;
        private final float[][] points = copyPoints(CurveLayer.this.points);

        CurveState() {
            super(CurveLayer.this);
        }
    }
}
