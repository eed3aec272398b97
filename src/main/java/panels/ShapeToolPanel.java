package panels;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.dalnono.dalrotec.R;

import app.shape.ShapeLayer;

/**
 * Edits a shape or curve layer: its handles resize it on the canvas, the panel switches between
 * stroke and fill and hands the colour choice to the host.
 */
public class ShapeToolPanel extends LayerEditor {

    public static LayerEditor create(ViewGroup container, ShapeLayer layer, ResultListener listener,
                                     View.OnClickListener onColor) {
        return new ShapeToolPanel(container, layer, listener, onColor);
    }

    private ShapeToolPanel(ViewGroup container, ShapeLayer layer, ResultListener listener,
                           View.OnClickListener onColor) {
        super(layer, container, listener, R.layout.panel_shape_tool);
        CompoundButton stroke = container.findViewById(R.id.stroke);
        stroke.setChecked(layer.isStroke());
        stroke.setOnCheckedChangeListener((button, checked) -> {
            layer.setStroke(checked);
            layer.notifyInvalidate();
        });
        container.findViewById(R.id.color).setOnClickListener(onColor);
    }
}
