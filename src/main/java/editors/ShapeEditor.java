package editors;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.dalnono.dalrotec.BrushLayer;
import com.dalnono.dalrotec.GradientControllerView;
import com.dalnono.dalrotec.LayerViewContainer;
import com.dalnono.dalrotec.R;

/**
 * Paints a text or shape layer with a solid colour or a linear gradient. In gradient mode a
 * GradientControllerView over the canvas places the gradient line and its stops; the swatch then
 * shows and sets the selected stop's colour.
 */
public class ShapeEditor extends FillTool implements GradientControllerView.GradientViewListener {

    private final BrushLayer target;
    private final LayerViewContainer layerViewContainer;
    private final float scale;
    private final GradientControllerView gradientView;
    private final CompoundButton gradientButton;
    private final View removeNodeButton;

    public ShapeEditor(ViewGroup container, LayerViewContainer layerViewContainer, int color,
                       BrushLayer target, IntCallback colorRequest, BoolCallback doneCallback) {
        super(container, R.layout.editor_shape, color, colorRequest, doneCallback);
        this.target = target;

        // The controller maps its view pixels onto the canvas the same way the container places
        // the layers; onGradientChanged adds the controller's offset from the container.
        this.layerViewContainer = layerViewContainer;
        scale = 1 / layerViewContainer.getScaleFactor();
        gradientView = container.findViewById(R.id.gradient_controller);
        gradientView.setPointsTranslation(layerViewContainer.getTranslation());
        gradientView.setPointsScaleFactor(scale);
        gradientView.setGradientViewListener(this);

        removeNodeButton = container.findViewById(R.id.remove_node);
        removeNodeButton.setOnClickListener(v -> {
            gradientView.removeSelectedNode();
            updateRemoveButton();
        });
        gradientButton = container.findViewById(R.id.gradient);
        gradientButton.setOnCheckedChangeListener((button, checked) -> setGradientMode(checked));
        updateRemoveButton();
    }

    private void setGradientMode(boolean gradient) {
        gradientView.setVisibility(gradient ? View.VISIBLE : View.GONE);
        updateRemoveButton();
        if (gradient) {
            // Once laid out, the controller pushes its gradient on every invalidate.
            gradientView.invalidate();
        } else {
            target.setBrushIndex(getColor());
        }
    }

    /**
     * A gradient keeps at least two stops.
     */
    private void updateRemoveButton() {
        removeNodeButton.setEnabled(gradientButton.isChecked() && gradientView.getNodeNumber() > 2);
    }

    @Override
    protected void applyColor(int color) {
        if (gradientButton.isChecked()) {
            gradientView.setSelectedNodeColor(color);
        } else {
            target.setBrushIndex(color);
        }
    }

    @Override
    public void onGradientChanged(float[] startPoint, float[] endPoint, int[] nodeColors,
                                  float[] nodesPosition) {
        if (!gradientButton.isChecked()) return;
        int[] canvasLocation = new int[2];
        int[] controllerLocation = new int[2];
        layerViewContainer.getLocationInWindow(canvasLocation);
        gradientView.getLocationInWindow(controllerLocation);
        float dx = (controllerLocation[0] - canvasLocation[0]) * scale;
        float dy = (controllerLocation[1] - canvasLocation[1]) * scale;
        target.setBrushParams(1, startPoint[0] + dx, startPoint[1] + dy, endPoint[0] + dx,
                endPoint[1] + dy, nodeColors, nodesPosition);
    }

    @Override
    public void onSelectedNodeChanged(GradientControllerView.GradientNode node) {
        showColor(node.getColor());
    }

    @Override
    public void onNodeAdded() {
        updateRemoveButton();
    }
}
