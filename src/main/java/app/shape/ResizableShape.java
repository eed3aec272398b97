/*
 * Draws a rectangle, oval, triangle or right triangle of a stored width and height as a canvas
 * layer, and lets the user resize it by dragging one of four handles at the midpoints of its
 * edges. On ACTION_DOWN, transformEvent hit-tests the rotated handle points. On each ACTION_MOVE
 * it projects the touch onto the axis through the chosen handle, changes width or height, scales
 * the brush by the same ratio and shifts the position so the opposite handle stays fixed.
 * Multi-touch gestures, and single-pointer gestures that start off every handle, go to ShapeLayer.
 * startEditing takes a ShapeState snapshot that finishEditing either pushes onto history or
 * restores, and applyAction swaps the current state with a history entry. onAttach must run first,
 * because it supplies the handle sizes, colour, default size and minimum size.
 */
package app.shape;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.view.MotionEvent;

import com.dalnono.dalrotec.BaseLayer;
import com.dalnono.dalrotec.BitmapUtil;
import com.dalnono.dalrotec.EditHistory;
import com.dalnono.dalrotec.R;

public class ResizableShape extends ShapeLayer {

    /**
     * Boxed so that null means "no size yet". onAttach fills in defaults only for null values, so a
     * size from setSize or a copy survives onAttach.
     */
    private Float width;
    private Float height;
    /**
     * Snapshot of size and transform taken by startEditing. It stays null until then, and
     * finishEditing reads it.
     */
    private ShapeState savedState;

    /**
     * Index 0 to 3 of the handle being dragged, or -1 when none is. It is set on ACTION_DOWN and
     * cleared on ACTION_UP, ACTION_CANCEL or a second pointer.
     */
    private int activeHandle = -1;

    /**
     * One of the four constants below. For any other value, draw's switch matches nothing, so no
     * body is drawn, though the handles still are.
     */
    private int shapeType;

    private Paint handlePaint;
    /**
     * Both are read from dimension resources in onAttach and are in screen pixels, so they are
     * divided by the display scale before being compared with layer coordinates.
     */
    private float buttonRadius;
    private float touchSpace;

    /**
     * Reused for the triangle shapes and reset on every draw, so no path data carries over between
     * frames.
     */
    private Path shapePath;

    public static final int RECTANGLE = 0;
    public static final int OVAL = 1;

    public static final int TRIANGLE = 2;
    public static final int RIGHT_TRIANGLE = 3;

    /**
     * Lower limits for dragging. onAttach sets both from the same dimension, and before that they
     * are 0.
     */
    private float minWidth;
    private float minHeight;

    /**
     * Only resource-free setup happens here. Sizes and colours that need a Context wait for
     * onAttach.
     */
    public ResizableShape(int canvasWidth, int canvasHeight) {
        super(canvasWidth, canvasHeight);
        handlePaint = new Paint();
        handlePaint.setAntiAlias(true);
        handlePaint.setDither(true);
        handlePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        shapePath = new Path();

        getPaint().setDither(true);
        getPaint().setAntiAlias(true);
        setKeepAspectRatio(false);
    }


    @Override
    protected void resetDefaults() {
        // Clearing the size to null makes the next onAttach apply the resource defaults again.
        super.resetDefaults();
        this.shapeType = OVAL;
        this.width = null;
        this.height = null;
    }

    @Override
    protected void onAttach(Context context) {
        super.onAttach(context);
        Resources resources = context.getResources();
        buttonRadius = resources.getDimension(R.dimen.shape_resizing_button_radius);
        touchSpace = resources.getDimension(R.dimen.shape_resizing_button_touch_space);

        // Resources.getColor(int, Theme) exists from API 23 on. Older devices use the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= 23)
            handlePaint.setColor(resources.getColor(R.color.shape_resizing_button_color, null));
        else
            handlePaint.setColor(resources.getColor(R.color.shape_resizing_button_color));

        if (width == null)
            width = resources.getDimension(R.dimen.default_shape_width);
        if (height == null)
            height = resources.getDimension(R.dimen.default_shape_height);

        minHeight = minWidth = resources.getDimension(R.dimen.smallest_shape_width);


    }


    @Override
    public EditHistory.HistoryAction applyAction(EditHistory.HistoryAction oldAction) {
        ShapeState newAction = new ShapeState();


        // The new action is built before restoreAction on purpose: its constructor snapshots the
        // current width and height, which restoreAction then overwrites with the old action's
        // values.
        restoreAction(oldAction);
        // The returned snapshot holds the state from before the restore, so applying it later
        // reverses this call.
        return newAction;
    }

    @Override
    protected BaseLayer.LayerState createState() {
        // The new state captures the current width and height together with the base transform.
        return new ShapeState();
    }

    @Override
    public void finishEditing(boolean apply) {
        super.finishEditing(apply);
        if (apply) {
            // On apply, the snapshot from startEditing is pushed onto history. On cancel, the
            // layer reverts to that snapshot.
            getHistory().addAction(savedState);
            notifyInvalidate();
            notifyChanged();
        } else
            restoreAction(savedState);
    }

    // region Handles

    private float[][] getHandlePoints() {
        // Returns the four handles in index order, in layer coordinates before display scaling.
        float[][] points = new float[4][];
        for (int i = 0; i < 4; i++)
            points[i] = getHandlePoint(i);

        return points;
    }

    /**
     * 0->Up , 1->Right , 2->Bottom , 3->Left
     */
    private float[] getHandlePoint(int index) {
        float[] point = null;

        switch (index) {
            case 0:
                // Each point is first computed on the unrotated box from the top-left position
                // plus the scaled size. For example, with position (10,20), width 100, height 50,
                // scale 1 and rotation 0, handle 0 is (60,20), 1 is (110,45), 2 is (60,70) and 3
                // is (10,45).
                point = new float[]{getPositionX() + (width / 2 * getScaleX()), getPositionY()};
                break;

            case 1:
                point = new float[]{getPositionX() + (width * getScaleX()), getPositionY() + (height / 2 * getScaleY())};
                break;
            case 2:
                point = new float[]{getPositionX() + (width / 2 * getScaleX()), getPositionY() + (height * getScaleY())};
                break;
            case 3:
                point = new float[]{getPositionX(), getPositionY() + (height / 2 * getScaleY())};
                break;
            default:
                // Only indices 0 to 3 are valid.
                throw new IllegalArgumentException();
        }

        // The point is then rotated about the layer centre by the rotation, which is converted
        // from degrees to radians.
        return BitmapUtil.rotatePoint(point, getCenterX(), getCenterY(), Math.toRadians(getRotation()));
    }


    @Override
    public boolean transformEvent(MotionEvent event) {

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            float[][] allHandles = getHandlePoints();
            // Dividing by the display scale turns screen coordinates into layer coordinates, the
            // same space the handles are in.
            float x = event.getX() / getDisplayScale();
            float y = event.getY() / getDisplayScale();
            for (int i = 0; i < allHandles.length; i++) {
                float[] handle = allHandles[i];

                // The hit radius is half of touchSpace, given in layer units. For example,
                // touchSpace 48 at display scale 2 gives 12. When handles overlap, the first index
                // within range wins.
                if (BitmapUtil.distance(handle[0], handle[1], x, y) < (touchSpace / 2 / getDisplayScale())) {
                    activeHandle = i;
                    break;
                }

            }
            // The base layer still receives the down event, and the event is consumed whether or
            // not a handle was hit.
            super.transformEvent(event);
            return true;
        } else if (event.getPointerCount() != 1) {
            activeHandle = -1;
            return super.transformEvent(event);

        } else if (activeHandle != -1) {

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_CANCEL:
                    activeHandle = -1;
                    break;
                case MotionEvent.ACTION_UP:
                    activeHandle = -1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float xPosition = event.getX() / getDisplayScale();
                    float yPosition = event.getY() / getDisplayScale();
                    // Right handle: changes the width, and handle 3 is kept in place.
                    if (activeHandle == 1) {

                        float[] point0 = getHandlePoint(0);
                        float[] point2 = getHandlePoint(2);

                        float[] point1 = getHandlePoint(1);
                        float[] point3 = getHandlePoint(3);


                        float growAmount;
                        // If handles 0 and 2 share an x, the height axis is vertical, so the width
                        // axis is horizontal and the growth is the signed horizontal distance past
                        // handle 1, measured away from handle 3. For example, with point1.x 110,
                        // point3.x 10 and a touch at x 130, the growth is 20.
                        if ((point0[0] - point2[0]) == 0) {
                            if (point1[0] > point3[0])
                                growAmount = xPosition - point1[0];
                            else
                                growAmount = point1[0] - xPosition;
                        } else if ((point0[1] - point2[1]) == 0) {
                            if (point1[1] > point3[1])
                                growAmount = yPosition - point1[1];
                            else
                                growAmount = point1[1] - yPosition;
                        } else {
                            // Project the touch point onto the line through the handle
                            double slope = (point0[1] - point2[1]) / (point0[0] - point2[0]);//m
                            // slope2 is perpendicular to the height axis, so b2 fixes the width
                            // axis through handle 1 and b1 fixes a line through the touch parallel
                            // to the height axis. Their intersection is the touch projected onto
                            // the width axis. For example, with slope 1, handle (0,0) and touch
                            // (2,0), b1 is -2, b2 is 0, the projection is (1,-1) and the distance
                            // is about 1.414.
                            double slope2 = -1 / slope;
                            double b1 = -1 * slope * xPosition + yPosition;
                            double b2 = -1 * slope2 * point1[0] + point1[1];

                            double newXPos = (b1 - b2) / (slope2 - slope);

                            double newYPos = slope * newXPos + b1;
                            growAmount = BitmapUtil.distance(point1[0], point1[1], (float) newXPos, (float) newYPos);

                            // The distance has no sign, so the rotation quadrant, counted in
                            // 90-degree steps from 0, decides which side of the handle counts as
                            // outward. A projection on the inner side makes the growth negative,
                            // which shrinks the shape.
                            float angle = getRotation();
                            if (angle < 90) {
                                if (!(newXPos > point1[0] && newYPos > point1[1]))
                                    growAmount = -growAmount;

                            } else if (angle < 180) {
                                if (newXPos > point1[0] && newYPos < point1[1])
                                    growAmount = -growAmount;
                            } else if (angle < 270) {
                                if (newXPos > point1[0] && newYPos > point1[1])
                                    growAmount = -growAmount;
                            } else {
                                if (!(newXPos > point1[0] && newYPos < point1[1]))
                                    growAmount = -growAmount;
                            }

                        }
                        float oldWidth = width;
                        // The growth is in scaled layer units but width is unscaled. For example,
                        // a growth of 20 at scaleX 2 adds 10, and the result is then clamped to
                        // minWidth.
                        width += (growAmount / getScaleX());
                        if (width < minWidth)
                            width = minWidth;

                        // The brush is scaled by the same ratio as the width. For example, going
                        // from 100 to 150 calls scaleX(1.5).
                        getBrush().scaleX(width / oldWidth);
                        updateBrush();

                        //Translate
                        float[] oldPosition = getHandlePoint(3);

                        // point3 was captured before the resize. Because the handles rotate about
                        // the centre, a new width can move handle 3, and shifting the position
                        // back by that drift keeps the opposite edge still so only the dragged
                        // edge moves.
                        float xOffset = oldPosition[0] - point3[0];
                        float yOffset = oldPosition[1] - point3[1];
                        setPosition(getPositionX() - xOffset, getPositionY() - yOffset);

                    } else if (activeHandle == 2) {

                        float[] point0 = getHandlePoint(0);
                        float[] point2 = getHandlePoint(2);
                        float[] point1 = getHandlePoint(1);
                        float[] point3 = getHandlePoint(3);


                        float growDistance;
                        // Same special cases as the right handle, with the roles of the two axes
                        // swapped.
                        if ((point1[0] - point3[0]) == 0) {
                            if (point2[0] > point0[0])
                                growDistance = xPosition - point2[0];
                            else
                                growDistance = point2[0] - xPosition;

                        } else if ((point1[1] - point3[1]) == 0) {
                            if (point2[1] > point0[1])
                                growDistance = yPosition - point2[1];
                            else
                                growDistance = point2[1] - yPosition;
                        } else {
                            // Project the touch point onto the line through the handle
                            double slope = (point1[1] - point3[1]) / (point1[0] - point3[0]);//m
                            double slope2 = -1 / slope;
                            double b1 = -1 * slope * xPosition + yPosition;
                            double b2 = -1 * slope2 * point2[0] + point2[1];
                            double newXPos = (b1 - b2) / (slope2 - slope);
                            double newYPos = slope * newXPos + b1;
                            growDistance = BitmapUtil.distance(point2[0], point2[1], (float) newXPos, (float) newYPos);
                            float angle = getRotation();
                            if (angle < 90) {
                                if (newXPos > point2[0] && newYPos < point2[1])
                                    growDistance = -growDistance;
                            } else if (angle < 180) {
                                if (newXPos > point2[0] && newYPos > point2[1])
                                    growDistance = -growDistance;

                            } else if (angle < 270) {
                                if (!(newXPos > point2[0] && newYPos < point2[1]))
                                    growDistance = -growDistance;
                            } else {
                                if (!(newXPos > point2[0] && newYPos > point2[1]))
                                    growDistance = -growDistance;
                            }
                        }
                        float oldHeight = height;
                        height += (growDistance / getScaleY());
                        if (height < minHeight)
                            height = minHeight;

                        getBrush().scaleY(height / oldHeight);
                        updateBrush();

                        //Translate
                        float[] oldPosition = getHandlePoint(0);
                        float xOffset = oldPosition[0] - point0[0];
                        float yOffset = oldPosition[1] - point0[1];

                        setPosition(getPositionX() - xOffset, getPositionY() - yOffset);

                    } else if (activeHandle == 0) {

                        float[] point0 = getHandlePoint(0);
                        float[] point2 = getHandlePoint(2);
                        float[] point1 = getHandlePoint(1);
                        float[] point3 = getHandlePoint(3);

                        float growAmount;
                        // With the width axis vertical, the shape is turned sideways, so the x
                        // distance past handle 0 is used. When handle 2 lies to the right, moving
                        // left grows the height.
                        if ((point3[0] - point1[0]) == 0) {
                            if (point2[0] > point0[0])
                                growAmount = point0[0] - xPosition;
                            else
                                growAmount = xPosition - point0[0];


                        } else if ((point3[1] - point1[1]) == 0) {
                            if (point2[1] > point0[1])
                                growAmount = point0[1] - yPosition;
                            else
                                growAmount = yPosition - point0[1];
                        } else {
                            // Project the touch point onto the line through the handle
                            double slope = (point3[1] - point1[1]) / (point3[0] - point1[0]);//m
                            double slope2 = -1 / slope;
                            double b1 = -1 * slope * xPosition + yPosition;
                            double b2 = -1 * slope2 * point0[0] + point0[1];
                            double newXPos = (b1 - b2) / (slope2 - slope);
                            double newYPos = slope * newXPos + b1;
                            growAmount = BitmapUtil.distance(point0[0], point0[1], (float) newXPos, (float) newYPos);
                            float angle = getRotation();
                            if (angle < 90) {
                                if (!(newXPos > point0[0] && newYPos < point0[1]))
                                    growAmount = -growAmount;
                            } else if (angle < 180) {
                                if (!(newXPos > point0[0] && newYPos > point0[1]))
                                    growAmount = -growAmount;

                            } else if (angle < 270) {
                                if (newXPos > point0[0] && newYPos < point0[1])
                                    growAmount = -growAmount;
                            } else {
                                if (newXPos > point0[0] && newYPos > point0[1])
                                    growAmount = -growAmount;
                            }
                        }
                        float oldHeight = height;
                        height += (growAmount / getScaleY());
                        if (height < minHeight)
                            height = minHeight;

                        getBrush().scaleY(height / oldHeight);
                        updateBrush();

                        //Translate
                        float[] oldPosition = getHandlePoint(2);
                        float xOffset = oldPosition[0] - point2[0];
                        float yOffset = oldPosition[1] - point2[1];

                        setPosition(getPositionX() - xOffset, getPositionY() - yOffset);

                    } else if (activeHandle == 3) {
                        float[] point0 = getHandlePoint(0);
                        float[] point2 = getHandlePoint(2);

                        float[] point1 = getHandlePoint(1);
                        float[] point3 = getHandlePoint(3);


                        float growAmount;
                        if ((point0[0] - point2[0]) == 0) {
                            if (point1[0] > point3[0])
                                growAmount = point3[0] - xPosition;
                            else
                                growAmount = xPosition - point3[0];
                        } else if ((point0[1] - point2[1]) == 0) {
                            if (point1[1] > point3[1])
                                growAmount = point3[1] - yPosition;
                            else
                                growAmount = yPosition - point3[1];
                        } else {
                            // Project the touch point onto the line through the handle
                            double slope = (point0[1] - point2[1]) / (point0[0] - point2[0]);//m
                            double slope2 = -1 / slope;
                            double b1 = -1 * slope * xPosition + yPosition;
                            double b2 = -1 * slope2 * point3[0] + point3[1];

                            double newXPos = (b1 - b2) / (slope2 - slope);

                            double newYPos = slope * newXPos + b1;
                            growAmount = BitmapUtil.distance(point3[0], point3[1], (float) newXPos, (float) newYPos);

                            float angle = getRotation();
                            if (angle < 90) {
                                if (newXPos > point3[0] && newYPos > point3[1])
                                    growAmount = -growAmount;

                            } else if (angle < 180) {
                                if (!(newXPos > point3[0] && newYPos < point3[1]))
                                    growAmount = -growAmount;
                            } else if (angle < 270) {
                                if (!(newXPos > point3[0] && newYPos > point3[1]))
                                    growAmount = -growAmount;
                            } else {
                                if (newXPos > point3[0] && newYPos < point3[1])
                                    growAmount = -growAmount;
                            }
                        }

                        float oldWidth = width;
                        width += growAmount / getScaleX();
                        if (width < minWidth)
                            width = minWidth;

                        getBrush().scaleX(width / oldWidth);
                        updateBrush();

                        //Translate
                        float[] oldPosition = getHandlePoint(1);
                        float xOffset = oldPosition[0] - point1[0];
                        float yOffset = oldPosition[1] - point1[1];

                        setPosition(getPositionX() - xOffset, getPositionY() - yOffset);
                    }
                    // ACTION_UP and ACTION_CANCEL only clear the handle, yet they still reach the
                    // bounds update below.
                    break;
            }

            // Every event during a handle drag updates the bounds, redraws and is consumed, so the
            // base layer does not see it.
            updateBounds();
            notifyInvalidate();
            return true;
        }

        // Single-pointer events that do not belong to a handle drag are handled by the base layer.
        return super.transformEvent(event);
    }

    // endregion

    @Override
    public void draw(Canvas canvas) {
        // The body is drawn in its own box from (0,0) to (width,height), so its placement comes
        // from the canvas state after super.draw. save and restore keep that state from reaching
        // the handle drawing below.
        canvas.save();
        super.draw(canvas);
        switch (this.shapeType) {
            case RECTANGLE:
                canvas.drawRect(0, 0, width, height, getPaint());
                break;
            case OVAL:
                canvas.drawOval(0, 0, width, height, getPaint());
                break;
            case TRIANGLE:
                // Isosceles triangle with its apex at the top middle and its base along the bottom
                // edge.
                shapePath.reset();
                shapePath.moveTo(0, height);
                shapePath.lineTo(width / 2, 0);
                shapePath.lineTo(width, height);
                shapePath.close();
                canvas.drawPath(shapePath, getPaint());
                break;
            case RIGHT_TRIANGLE:
                // Right angle at the bottom-left corner.
                shapePath.reset();
                shapePath.moveTo(0, 0);
                shapePath.lineTo(0, height);
                shapePath.lineTo(width, height);
                shapePath.close();
                canvas.drawPath(shapePath, getPaint());

        }
        canvas.restore();
        // Handles are drawn only while the layer is active. The canvas is scaled by the display
        // scale and the radius divided by it, so the on-screen radius equals buttonRadius. For
        // example, 12 at scale 2 gives 6 layer units.
        if (isActive()) {
            canvas.scale(getDisplayScale(), getDisplayScale());
            float radius = buttonRadius / getDisplayScale();

            float[][] handlePoints = getHandlePoints();


            for (float[] handlePosition : handlePoints)
                canvas.drawCircle(handlePosition[0], handlePosition[1], radius, handlePaint);

        }

    }


    /**
     * The value is stored without checks or a redraw.
     */
    public void setShapeType(int shapeType) {
        this.shapeType = shapeType;
    }

    public int getShapeType() {
        return shapeType;
    }

    @Override
    public void startEditing() {
        super.startEditing();
        // This snapshots the current size and transform; finishEditing later pushes or reverts to
        // it.
        this.savedState = new ShapeState();
        notifyInvalidate();
    }


    /**
     * Unboxing throws NullPointerException while no size is set, that is, before onAttach or
     * setSize, or after resetDefaults.
     */
    public float getShapeWidth() {
        return width;
    }

    public float getShapeHeight() {
        return height;
    }

    /**
     * This does not invalidate. If called before onAttach, the resource defaults are skipped.
     */
    public void setSize(float width, float height) {
        // Values are stored in unscaled layer units, the same units as the default dimensions.
        this.width = width;
        this.height = height;
    }

    @Override
    protected void restoreAction(EditHistory.HistoryAction historyAction) {
        super.restoreAction(historyAction);
        // The action must be a ShapeState, otherwise the cast throws. The base transform is
        // restored first, then the size.
        ShapeState shapeState = (ShapeState) historyAction;
        width = shapeState.initialWidth;
        height = shapeState.initialHeight;
        notifyInvalidate();
        notifyChanged();
    }

    @Override
    protected float getContentWidth() {
        return width;
    }

    @Override
    protected float getContentHeight() {
        return height;
    }


    @Override
    public ResizableShape copy() {
        return new ResizableShape(this);
    }

    /**
     * The Paint and Path objects are taken by reference from the source. Fields set in onAttach,
     * such as minWidth and buttonRadius, stay 0 until onAttach runs on the copy.
     */
    private ResizableShape(ResizableShape otherLayer) {
        super(otherLayer);
        this.shapeType = otherLayer.shapeType;
        this.width = otherLayer.width;
        this.height = otherLayer.height;
        this.handlePaint = otherLayer.handlePaint;
        this.shapePath = otherLayer.shapePath;
    }

    /**
     * Inner class that extends the base transform snapshot with the width and height, read from
     * the outer layer when the snapshot is constructed.
     */
    private class ShapeState extends ShapeLayer.TransformState {

        private float initialWidth;
        private float initialHeight;


        ShapeState() {
            super(ResizableShape.this);
            // Unboxing here throws NullPointerException if no size has been set, so snapshots need
            // a size first.
            this.initialWidth = width;
            this.initialHeight = height;
        }

        @Override
        public EditHistory.HistoryOwner getOwner() {
            // The snapshot belongs to the layer that created it, so history routes it back to that
            // layer.
            return ResizableShape.this;
        }

        @Override
        public int getType() {
            return 0;
        }

    }
}
