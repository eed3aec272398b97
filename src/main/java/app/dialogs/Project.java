/*
 * Groups a project's id, canvas size and ordered layer list. Index 0 always holds the background
 * ColorLayer, and the drawable items follow it. Memory use is the sum of the sizes reported by the
 * layers that are image layers.
 */
package app.dialogs;

import com.dalnono.dalrotec.ColorLayer;
import com.dalnono.dalrotec.DrawableItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Project {
    private long id;
    private List layers;
    private int width;
    private int height;

    public Project(long id) {
        this.id = id;
    }

    /**
     * setSize must come first, because the new ColorLayer is built with the current width and
     * height, which are 0 until set.
     */
    public void initLayers(DrawableItem... layers) {
        this.layers = new ArrayList<>();
        this.layers.add(0, new ColorLayer(width, height));
        Collections.addAll(this.layers, layers);
    }

    /**
     * Relies on index 0 holding a ColorLayer. A list given to setLayers must keep that order, or
     * this cast throws.
     */
    public ColorLayer getColorLayer() {
        return (ColorLayer) layers.get(0);
    }

    public int getHeight() {
        return height;
    }

    public long getId() {
        return id;
    }

    public DrawableItem getLayer(int i) {
        return (DrawableItem) layers.get(i);
    }

    public List getLayers() {
        return layers;
    }

    /**
     * Layers that are not ImageLayer add nothing. With one 4,000,000-byte image layer and a color
     * layer the total is 4,000,000. The method throws NullPointerException if no layer list was
     * set yet.
     */
    public long getMemorySize() {
        long size = 0;
        for (Object layersObject : layers) {
            DrawableItem layer = (DrawableItem) layersObject;
            if (layer instanceof ImageLayer) {
                size += ((ImageLayer) layer).getSize();
            }
        }
        return size;
    }

    public int getWidth() {
        return width;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show up here.
     */
    public void setLayers(List list) {
        this.layers = list;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
