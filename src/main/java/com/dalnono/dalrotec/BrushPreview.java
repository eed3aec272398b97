package com.dalnono.dalrotec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.dalnono.dalrotec.drawingtools.ToolManager;

import brush.BrushStroke;
import shape.EraserStroke;
import shape.ShapeStroke;
import stroke.FreehandStroke;

/**
 * Shows a sample stroke, one wave across the view, drawn with the current tool in its colour, size
 * and opacity. The eraser's sample is cut out of a grey band. The bucket and the selection show
 * nothing.
 */
public class BrushPreview extends View {
    private ToolManager tools;
    private Bitmap sample;

    public BrushPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawingTools(ToolManager tools) {
        this.tools = tools;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (tools == null || width == 0 || height == 0) return;
        Object tool = tools.getCurrentTool();
        if (!(tool instanceof BrushStroke) && !(tool instanceof ShapeStroke)) return;

        if (sample == null || sample.getWidth() != width || sample.getHeight() != height) {
            sample = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        sample.eraseColor(tool instanceof EraserStroke ? Color.LTGRAY : Color.TRANSPARENT);
        Canvas sampleCanvas = new Canvas(sample);

        // The wave's points, spaced as the engine spaces a real stroke.
        float[] points = new float[4 * width + 2];
        FreehandStroke stroke = new FreehandStroke();
        stroke.setSize(tool instanceof BrushStroke ? ((BrushStroke) tool).getStep() : 1);
        float margin = height / 4f;
        for (int x = (int) margin; x < width - margin; x++) {
            float y = height / 2f + (float) Math.sin(2 * Math.PI * x / width) * margin;
            stroke.addPoint(x, y, points);
        }
        int count = (int) points[points.length - 1];

        if (tool instanceof BrushStroke) {
            ((BrushStroke) tool).drawPoints(sampleCanvas, points, count, true);
        } else if (count >= 2) {
            Path path = new Path();
            path.moveTo(points[0], points[1]);
            for (int i = 2; i + 1 < count; i += 2) path.lineTo(points[i], points[i + 1]);
            sampleCanvas.drawPath(path, ((ShapeStroke) tool).getPaint());
        }
        canvas.drawBitmap(sample, 0, 0, null);
    }
}
