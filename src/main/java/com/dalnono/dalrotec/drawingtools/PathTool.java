package com.dalnono.dalrotec.drawingtools;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;

import tool.StrokeTool;

/**
 * The lasso of the selection tool: follows the finger with a dashed line and hands on the path
 * when the up event comes.
 */
public class PathTool implements StrokeTool {
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PathListener listener;

    PathTool() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(0xFF2187BB);
        paint.setPathEffect(new DashPathEffect(new float[]{12, 8}, 0));
    }

    @Override
    public void onStroke(float[] points) {
        int action = (int) points[points.length - 2];
        int count = (int) points[points.length - 1];
        int i = 0;
        if (action == MotionEvent.ACTION_DOWN && count >= 2) {
            path.reset();
            path.moveTo(points[0], points[1]);
            i = 2;
        }
        for (; i + 1 < count; i += 2) {
            path.lineTo(points[i], points[i + 1]);
        }
        // The listener gets its own copy, so the next stroke does not change it.
        if (action == MotionEvent.ACTION_UP) listener.onPathComplete(new Path(path));
    }

    public void draw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    void setListener(PathListener listener) {
        this.listener = listener;
    }

    interface PathListener {
        void onPathComplete(Path path);
    }
}
