package com.dalnono.dalrotec.drawingtools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Shader;

import java.util.HashMap;
import java.util.Map;

import brush.CalligraphyBrush;
import brush.CrayonBrush;
import brush.PathStroke;
import brush.PencilBrush;
import brush.SoftBrush;
import brush.SprayBrush;
import brush.SquareBrush;
import shape.EraserStroke;
import shape.MarkerStroke;
import shape.ShapeStroke;

/**
 * Holds every tool by id and the one in use. Ids below 100 are brushes drawn by stamps, 100 to 102
 * are path strokes (eraser, marker, pen), 1000 the bucket and 1001 the lasso selection. The colour
 * is shared by all tools; size and opacity belong to each tool.
 */
public class ToolManager {

    private final Map<Integer, BaseBrush> brushes = new HashMap<>();
    private final FillTool fillTool = new FillTool();
    private final PathTool pathTool = new PathTool();
    private ToolListener listener;
    private int toolId;
    private int color = 0xFF000000;

    public ToolManager(Context context) {
        // Sizes are radii in dp, turned into pixels.
        float dp = context.getResources().getDisplayMetrics().density;
        brushes.put(0, new PencilBrush(dp, 8 * dp));
        brushes.put(1, new CrayonBrush(2 * dp, 30 * dp));
        brushes.put(2, new CalligraphyBrush(2 * dp, 30 * dp));
        brushes.put(3, new SoftBrush(2 * dp, 50 * dp));
        brushes.put(4, new SquareBrush(2 * dp, 40 * dp));
        brushes.put(5, new PathStroke(dp, 40 * dp));
        brushes.put(6, new SprayBrush(4 * dp, 60 * dp));
        brushes.put(100, new EraserStroke(2 * dp, 60 * dp));
        brushes.put(101, new MarkerStroke(4 * dp, 40 * dp));
        brushes.put(102, new ShapeStroke(dp, 20 * dp));
        // Each tool starts at its default size fraction and in the shared colour.
        for (BaseBrush brush : brushes.values()) {
            brush.setFraction(brush.getFraction());
            brush.setColor(color);
        }
    }

    public void setListener(ToolListener listener) {
        this.listener = listener;
    }

    public int getType() {
        return toolId;
    }

    public void setType(int toolId) {
        this.toolId = toolId;
        if (listener != null) listener.onToolChanged();
    }

    /**
     * A BaseBrush for brush and stroke ids, the FillTool for 1000 and the PathTool for 1001.
     */
    public Object getCurrentTool() {
        if (toolId == 1000) return fillTool;
        if (toolId == 1001) return pathTool;
        return brushes.get(toolId);
    }

    public FillTool getFillTool() {
        return fillTool;
    }

    public PathTool getPathTool() {
        return pathTool;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        for (BaseBrush brush : brushes.values()) brush.setColor(color);
    }

    /**
     * The size of the current tool in [0, 1]; 0 for the bucket and the selection.
     */
    public float getSize() {
        Object tool = getCurrentTool();
        return tool instanceof BaseBrush ? ((BaseBrush) tool).getFraction() : 0;
    }

    public void setSize(float size) {
        Object tool = getCurrentTool();
        if (!(tool instanceof BaseBrush)) return;
        ((BaseBrush) tool).setFraction(size);
        if (listener != null) listener.onBrushChanged();
    }

    /**
     * The opacity of the current tool in [0, 1]; 1 for the bucket and the selection.
     */
    public float getOpacity() {
        Object tool = getCurrentTool();
        return tool instanceof BaseBrush ? ((BaseBrush) tool).getOpacity() : 1;
    }

    public void setOpacity(float opacity) {
        Object tool = getCurrentTool();
        if (tool instanceof BaseBrush) ((BaseBrush) tool).setOpacity(opacity);
    }

    /**
     * Colours the last fill: with a pattern bitmap it is repeated over the fill, otherwise the
     * fill takes the plain colour.
     */
    public void setFillTarget(Bitmap pattern, int color) {
        Shader shader = pattern == null ? null
                : new BitmapShader(pattern, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        fillTool.drawShader(shader, color);
        if (listener != null) listener.onToolRefresh();
    }

    public interface ToolListener {
        void onToolRefresh();

        void onToolChanged();

        void onBrushChanged();
    }

    public static class ToolType {
        public static boolean isBrush(int toolId) {
            return toolId >= 0 && toolId < 100;
        }
    }
}
