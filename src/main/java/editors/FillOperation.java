package editors;

import android.view.ViewGroup;

import com.dalnono.dalrotec.LayerViewContainer;
import com.dalnono.dalrotec.R;
import com.dalnono.dalrotec.drawingtools.DrawingEngine;

/**
 * The bar shown after a bucket fill: a new colour recolours the filled area at once; apply
 * commits it into the layer and cancel drops it.
 */
public class FillOperation extends FillTool {

    private final DrawingEngine drawingEngine;

    public FillOperation(ViewGroup container, LayerViewContainer layerViewContainer, int color,
                         DrawingEngine drawingEngine, IntCallback colorRequest,
                         BoolCallback doneCallback) {
        super(container, R.layout.editor_fill, color, colorRequest, doneCallback);
        this.drawingEngine = drawingEngine;
    }

    @Override
    protected void applyColor(int color) {
        drawingEngine.getBrush().setFillTarget(null, color);
    }
}
