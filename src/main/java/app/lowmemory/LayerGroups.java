package app.lowmemory;

import com.dalnono.dalrotec.BitmapItem;
import com.dalnono.dalrotec.DrawableItem;
import com.dalnono.dalrotec.SketchLayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.dialogs.ImageLayer;
import app.dialogs.Project;

class LayerGroups {
  private final Project project;
  private List<LayerGroup> groups = new ArrayList<>();
  private int index;

  LayerGroups(Project project) {
    this.project = project;
    buildGroups();
  }

  /**
   * Returns the stored list itself. It returns null once advance has moved past the last group.
   */
  List<DrawableItem> currentLayers() {
    if (index >= groups.size()) {
      return null;
    }
    var group = groups.get(index);
    return group.layers;
  }

  /**
   * There is no bound check; reaching the end shows up as null from currentLayers.
   */
  void advance() {
    index++;
  }

  // A group runs from an image layer up to the next matching layer: a sketch up to the next
  // image layer, a bitmap item up to the next sketch.
  void buildGroups() {
    groups.clear();
    var layers = project.getLayers();
    for (int i = 1; i < layers.size(); i++) { // Start from the second layer.
      var layer = (DrawableItem) layers.get(i);
      if (layer instanceof ImageLayer) {
        var group = new ArrayList<DrawableItem>();
        group.add(layer);
        // Both end layers belong to the group. Every image layer starts its own group, so groups
        // can overlap. A group that reaches the last layer without a closing layer is dropped.
        for (int j = i + 1; j < layers.size(); j++) {
          var currentLayer = (DrawableItem) layers.get(j);
          group.add(currentLayer);
          if (layer instanceof SketchLayer) {
            if (currentLayer instanceof ImageLayer) {
              groups.add(new LayerGroup(group));
              break;
            }
          }
          else if (layer instanceof BitmapItem) {
            if (currentLayer instanceof SketchLayer) {
              groups.add(new LayerGroup(group));
              break;
            }
          }
        }
      }
    }
    // Ascending order on a negated size puts the largest size first. The sort is stable, so ties
    // keep layer order.
    Collections.sort(groups);
    index = 0;
  }

  private static class LayerGroup implements Comparable<LayerGroup> {
    final List<DrawableItem> layers;
    LayerGroup(List<DrawableItem> layers) {
      this.layers = layers;
    }

    @Override
    public int compareTo(LayerGroup o) {
      return Long.compare(sortKey(), o.sortKey());
    }

    // Negated size of the end layer that is not the first sketch.
    long sortKey() {
      var first = (ImageLayer) layers.get(0);
      var last = (ImageLayer) layers.get(layers.size() - 1);
      // If the first layer is a sketch of size 40 and the last is 100, this gives 40 - 140 = -100.
      // Otherwise it is the first layer's size, negated.
      return (first instanceof SketchLayer ? first : last).getSize()
            - (first.getSize() + last.getSize());
    }
  }
}
