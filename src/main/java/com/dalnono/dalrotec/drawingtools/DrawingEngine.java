/*
 * Turns touch events into drawing for whichever tool the ToolManager has selected, and composes
 * the on-screen picture in draw. A ToolManager callback picks two collaborators: activeStroke,
 * which writes touch points into the shared pointBuffer, and currentTool, which consumes that
 * buffer. Each buffer holds coordinate pairs from the start, the event's action in its
 * second-to-last slot and the number of coordinate floats in its last slot. Results leave through
 * DrawingListener. setListener and setBackground must be called before touches arrive, since the
 * down handling and the callbacks use them unguarded.
 */
package com.dalnono.dalrotec.drawingtools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import tool.StrokeTool;

import shape.ShapeStroke;
import shape.ShapeTool;

import brush.BrushStroke;
import brush.PathStroke;
import brush.StrokeRenderer;

import stroke.FreehandStroke;
import stroke.StrokeHandler;

public class DrawingEngine {

    private DrawingListener listener;
    private ToolManager toolManager;
    private FillTool fillTool;
    private PathTool previewTool;

    /**
     * pressBounds spans the whole current stroke and sizes the regions handed to the listener,
     * while shapeBounds spans only the latest event's points and sizes dirtyRect.
     */
    private StrokeBounds pressBounds;
    private StrokeBounds shapeBounds;
    /**
     * SRC replaces destination pixels outright, so copying the background through it erases any
     * earlier preview. CLEAR wipes a region to transparent.
     */
    private Paint fillPaint;
    private Paint clearPaint;

    private int toolId;
    private boolean isDrawing = false;
    private Bitmap previewBitmap;
    private Canvas previewCanvas;
    /**
     * The brush or shape diameter is added around the latest points, so dirtyRect covers the full
     * stroke width.
     */
    private int dirtyPadding;
    private Rect dirtyRect = new Rect();
    private boolean useCanvasOverlay;
    private boolean isShapeTool;

    private Bitmap drawingBitmap;
    private StrokeTool currentTool;
    /**
     * Room for 10000 coordinate pairs. The last two slots double as the action and the float
     * count.
     */
    private float[] pointBuffer = new float[10000 * 2];
    private StrokeHandler activeStroke;
    private StrokeHandler freehandStroke = new FreehandStroke();
    private StrokeRenderer overlay = new StrokeRenderer();

    private Bitmap backgroundBitmap;
    private ShapeTool shapeTool = new ShapeTool();

    public DrawingEngine(Context context, int width, int height) {
        toolManager = new ToolManager(context);
        toolManager.setListener(new ToolManager.ToolListener() {
            @Override
            public void onToolRefresh() {
                listener.onRefresh();
            }

            @Override
            public void onToolChanged() {
                // The change is only reported, not prevented, and the switch goes ahead even
                // mid-stroke.
                if (isDrawing()) {
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Changing Tool While Drawing"));
                }

                toolId = toolManager.getType();
                // Both flags start false and are set again only by the branches that need them.
                useCanvasOverlay = isShapeTool = false;

                // Id 1001 feeds the path preview tool. Id 1000 selects the fill tool, which takes
                // the raw touch point and needs no stroke handler.
                if (toolId == 1001) {
                    activeStroke = freehandStroke;
                    currentTool = previewTool;
                } else if (toolId == 1000) {
                    currentTool = fillTool;
                    activeStroke = null;
                } else if (ToolManager.ToolType.isBrush(toolId)) {
                    useCanvasOverlay = true;
                    currentTool = overlay;
                    activeStroke = freehandStroke;

                    BrushStroke brushStroke = (BrushStroke) toolManager.getCurrentTool();
                    overlay.setBrush(brushStroke);
                    // The brush's step, one fifth of its size with a floor of 1, becomes the
                    // stroke handler's size.
                    activeStroke.setSize(brushStroke.getStep());

                    if (brushStroke instanceof PathStroke) isShapeTool = true;
                    dirtyPadding = brushStroke.getDiameter();
                } else {
                    activeStroke = freehandStroke;
                    currentTool = shapeTool;

                    ShapeStroke shapeStroke = (ShapeStroke) toolManager.getCurrentTool();
                    shapeTool.setStroke(shapeStroke);
                    activeStroke.setSize(shapeStroke.getStep());
                    dirtyPadding = shapeStroke.getDiameter();
                    isShapeTool = true;
                }
            }

            @Override
            public void onBrushChanged() {
                // Derives the step and the padding again from the current tool's new size, without
                // switching tools.
                BaseBrush brush = (BaseBrush) toolManager.getCurrentTool();
                activeStroke.setSize(brush.getStep());
                dirtyPadding = brush.getDiameter();
            }
        });
        fillTool = toolManager.getFillTool();
        // Fetched before initBitmaps, which points the fill tool at drawingBitmap.
        fillTool.setListener(this::notifyFill);

        previewTool = toolManager.getPathTool();
        previewTool.setListener(this::notifyPath);

        initBitmaps(width, height);

        pressBounds = new StrokeBounds();
        shapeBounds = new StrokeBounds();

        fillPaint = new Paint();
        fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    private void initBitmaps(int width, int height) {
        drawingBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas drawingCanvas = new Canvas(drawingBitmap);

        // toolId still holds its default of 0 here.
        toolManager.setType(toolId);
        overlay.setCanvas(drawingCanvas);
        overlay.setListener(new StrokeRenderer.RenderListener() {
            @Override
            public void onRender() {
                BrushStroke brushStroke = (BrushStroke) toolManager.getCurrentTool();
                int diameter = brushStroke.getDiameter();


                // The stroke box grows by half a diameter on each side and is clamped to the
                // bitmap. For example, minX 100, maxX 150 and diameter 10 give x 95 and w 60.
                int x = (int) (pressBounds.minX - diameter / 2);
                if (x <= 0) x = 0;
                int y = (int) (pressBounds.minY - diameter / 2);
                if (y <= 0) y = 0;

                int w = (int) (pressBounds.maxX - pressBounds.minX + diameter);
                if (w > drawingBitmap.getWidth() - x) w = drawingBitmap.getWidth() - x;
                int h = (int) (pressBounds.maxY - pressBounds.minY + diameter);
                if (h > drawingBitmap.getHeight() - y) h = drawingBitmap.getHeight() - y;

                // Only the touched region is copied, so the listener gets a sub-bitmap with its
                // position rather than the whole canvas. clearBitmap is true for plain brushes.
                Bitmap bitmap = Bitmap.createBitmap(drawingBitmap, x, y, w, h);
                listener.onRegionUpdated(bitmap, x, y, x + w, y + h, !isShapeTool);
            }
        });

        shapeTool.setListener(new ShapeTool.ShapeListener() {
            @Override
            public void onShapeStroke(ShapeStroke shapeStroke, Path path, Paint paint) {
                // The path paint's anti-aliased rim reaches past the diameter, and x and w are
                // truncated, so the region saved for undo takes four more pixels on each side.
                float diameter = shapeStroke.getDiameter() + 8;

                // Example: diameter 6 becomes 14, so minX 100 gives x 93.
                float x = (int) (pressBounds.minX - diameter / 2);
                if (x <= 0) x = 0;
                int y = (int) (pressBounds.minY - diameter / 2);
                if (y <= 0) y = 0;

                float w = (int) (pressBounds.maxX - pressBounds.minX + diameter);
                if (w > drawingBitmap.getWidth() - x) w = drawingBitmap.getWidth() - x;
                int h = (int) (pressBounds.maxY - pressBounds.minY + diameter);
                if (h > drawingBitmap.getHeight() - y) h = drawingBitmap.getHeight() - y;

                listener.onShapeDrawn(path, paint, (int) x, y, (int) (x + w), y + h);
            }
        });
        fillTool.setTarget(drawingBitmap);

        // Same size as the drawing. It receives composed frames for shapes, path brushes and fill.
        previewBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        previewCanvas = new Canvas(previewBitmap);
    }

    private void notifyFill() {
        listener.onFill();
    }

    private void notifyPath(Path path) {
        listener.onPathUpdated(path);
    }

    public void release() {
        toolManager.setListener(null);
    }

    public void handleTouch(MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();

        // DOWN EVENT SHOULD ALWAYS BE HERE
        if (action == MotionEvent.ACTION_DOWN) {
            if (useCanvasOverlay) {
                Canvas canvas = overlay.getCanvas();
                // A plain brush starts from a copy of the background in drawingBitmap and paints
                // straight onto it. A path-style brush leaves drawingBitmap empty and resets the
                // preview to the background instead.
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                if (isShapeTool) {
                    previewCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
                    previewCanvas.drawBitmap(backgroundBitmap, 0, 0, null);
                } else {
                    canvas.drawBitmap(backgroundBitmap, 0, 0, null);
                }
            } else {
                switch (toolId) {
                    case 1001:
                        break;
                    case 1000:
                        // The fill tool drops its overlay after each fill, so the background is
                        // handed over again on every down event.
                        fillTool.setOverlay(backgroundBitmap);
                        break;
                    default:
                        previewCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
                        previewCanvas.drawBitmap(backgroundBitmap, 0, 0, null);
                }
            }
            isDrawing = true;
        }

        if (activeStroke != null) {
            // The count is zeroed before the handler appends this event's points.
            pointBuffer[pointBuffer.length - 1] = 0;
            activeStroke.addPoint(x, y, pointBuffer);
        } else {
            // No stroke handler (fill tool): pass the touch point directly
            pointBuffer[pointBuffer.length - 1] = 2;
            pointBuffer[0] = x;
            pointBuffer[1] = y;
        }
        // Written after the points, so FillTool and the other tools can tell the event phase from
        // the buffer alone.
        pointBuffer[pointBuffer.length - 2] = action;

        if (isShapeTool) {
            // The bounds are seeded again from this event's first point rather than accumulated,
            // so dirtyRect covers only the newest points. For example, x values from 50 to 80 with
            // padding 6 give left 44 and right 86.
            shapeBounds.minX = shapeBounds.maxX = pointBuffer[0];
            shapeBounds.minY = shapeBounds.maxY = pointBuffer[1];
            shapeBounds.expandBounds(pointBuffer);
            dirtyRect.left = (int) shapeBounds.minX;
            dirtyRect.right = (int) shapeBounds.maxX;
            dirtyRect.top = (int) shapeBounds.minY;
            dirtyRect.bottom = (int) shapeBounds.maxY;

            dirtyRect.left -= dirtyPadding;
            dirtyRect.top -= dirtyPadding;
            dirtyRect.bottom += dirtyPadding;
            dirtyRect.right += dirtyPadding;
        }

        if (toolId != 1001 && toolId != 1000) {
            if (action == MotionEvent.ACTION_DOWN) {
                // A down event seeds the stroke bounds at the touch point, and later events widen
                // them with every buffered point. The fill and path tools skip this.
                pressBounds.minX = pressBounds.maxX = x;
                pressBounds.minY = pressBounds.maxY = y;
            } else {
                pressBounds.expandBounds(pointBuffer);
            }
        }

        // The tool sees the buffer before finish is called on an up event, so the final points are
        // still present.
        currentTool.onStroke(pointBuffer);

        if (action == MotionEvent.ACTION_UP) {
            isDrawing = false;
            if (activeStroke != null) activeStroke.finish();
        }
    }

    public void setBackground(Bitmap bitmap) {
        backgroundBitmap = bitmap;
    }

    public void setListener(DrawingListener listener) {
        this.listener = listener;
    }

    public void handleTouchMove(MotionEvent event) {
        // The fill tool gets no call here. Every other tool receives the last point flagged as
        // ACTION_UP, so it finalizes the stroke.
        if (toolId != 1000) {
            pointBuffer[pointBuffer.length - 1] = 0;
            activeStroke.addPoint(event.getX(), event.getY(), pointBuffer);

            pointBuffer[pointBuffer.length - 2] = MotionEvent.ACTION_UP;

            if (toolId != 1001)
                pressBounds.expandBounds(pointBuffer);

            currentTool.onStroke(pointBuffer);
        }

        // IF THE USER MOVES THE FINGER OUT OF CANVAS, ACTION_UP WILL NOT BE INVOKED
        isDrawing = false;
        if (activeStroke != null) activeStroke.finish();
    }

    public void cancelStroke() {
        // Ends the stroke without sending a final buffer to the current tool, so nothing is
        // committed through onStroke.
        isDrawing = false;
        if (activeStroke != null) activeStroke.finish();
    }

    public void draw(Canvas canvas, Paint paint) {
        if (useCanvasOverlay) {
            if (isShapeTool) {
                // Only dirtyRect is rebuilt, by clearing it and then drawing the background and
                // the strokes so far. The whole preview is then shown.
                previewCanvas.drawRect(dirtyRect, clearPaint);
                previewCanvas.drawBitmap(backgroundBitmap, dirtyRect, dirtyRect, null);
                previewCanvas.drawBitmap(drawingBitmap, dirtyRect, dirtyRect, null);
                canvas.drawBitmap(previewBitmap, 0, 0, paint);
            } else {
                // drawingBitmap already holds the background plus the strokes.
                canvas.drawBitmap(drawingBitmap, 0, 0, paint);
            }
        } else {
            switch (toolId) {
                case 1001:
                    // The background goes first, with the live path drawn on top.
                    canvas.drawBitmap(backgroundBitmap, 0, 0, paint);
                    previewTool.draw(canvas);
                    break;
                case 1000:
                    // We use the drawing bitmap as a preview
                    if (isDrawing) {
                        // draw background
                        canvas.drawBitmap(backgroundBitmap, 0, 0, paint);
                    } else {
                        // After a fill, drawingBitmap holds the filled area, so it is layered over
                        // the background in the preview.
                        previewCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
                        previewCanvas.drawBitmap(backgroundBitmap, 0, 0, null);
                        previewCanvas.drawBitmap(drawingBitmap, 0, 0, null);
                        canvas.drawBitmap(previewBitmap, 0, 0, paint);
                    }
                    break;
                default:
                    // fillPaint's SRC mode overwrites dirtyRect with the background, then the
                    // shape path is drawn clipped to that same rectangle. restore removes the clip
                    // for later draws.
                    previewCanvas.drawBitmap(backgroundBitmap, dirtyRect, dirtyRect, fillPaint);
                    previewCanvas.save();
                    previewCanvas.clipRect(dirtyRect);
                    previewCanvas.drawPath(shapeTool.path, shapeTool.paint);
                    previewCanvas.restore();
                    canvas.drawBitmap(previewBitmap, 0, 0, paint);
            }
        }
    }

    public ToolManager getBrush() {
        return toolManager;
    }

    public boolean isDrawing() {
        return isDrawing;
    }

    public interface DrawingListener {
        void onShapeDrawn(Path path, Paint paint, int left, int top, int right, int bottom);

        void onRegionUpdated(Bitmap bitmap, int left, int top, int right, int bottom, boolean clearBitmap);

        void onPathUpdated(Path path);

        void onFill();

        void onRefresh();
    }

    /**
     * An axis-aligned box that callers seed before expanding. expandBounds reads the float count
     * from the buffer's last slot and visits each x,y pair.
     */
    private static class StrokeBounds {
        private float minX;
        private float maxX;
        private float minY;
        private float maxY;

        void expandBounds(float[] points) {
            int pointsCount = (int) points[points.length - 1];
            for (int i = 0; i + 1 < pointsCount; i += 2) {
                float x = points[i];
                float y = points[i + 1];

                // else-if is enough because, once the box is seeded, min never exceeds max, so no
                // single point can move both ends.
                if (x < minX) {
                    minX = x;
                } else if (x > maxX) {
                    maxX = x;
                }

                if (y < minY) {
                    minY = y;
                } else if (y > maxY) {
                    maxY = y;
                }
            }
        }
    }
}
