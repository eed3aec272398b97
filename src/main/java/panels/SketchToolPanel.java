package panels;

import android.view.ViewGroup;

import com.dalnono.dalrotec.BaseLayer;
import com.dalnono.dalrotec.R;

/**
 * Transforms a layer's content: moving, scaling and rotating come from touches on the layer
 * itself while it is editing, the panel adds the two flips.
 */
public class SketchToolPanel extends LayerEditor {

    public static LayerEditor create(BaseLayer layer, ViewGroup container, ResultListener listener) {
        return new SketchToolPanel(layer, container, listener, R.layout.panel_sketch_tool);
    }

    protected SketchToolPanel(BaseLayer layer, ViewGroup container, ResultListener listener, int layoutId) {
        super(layer, container, listener, layoutId);
        container.findViewById(R.id.flip_horizontal).setOnClickListener(v -> layer.flipHorizontal());
        container.findViewById(R.id.flip_vertical).setOnClickListener(v -> layer.flipVertical());
    }
}
