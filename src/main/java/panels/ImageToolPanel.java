/*
 * Binds each seek bar in the inflated panel to one layer property: the layer's current value,
 * shifted into the bar's range, becomes the progress, and every later progress change is shifted
 * back and written to the layer.
 */
package panels;

import android.view.ViewGroup;
import android.widget.SeekBar;

import com.dalnono.dalrotec.BaseLayer;
import com.dalnono.dalrotec.R;

import java.util.function.IntConsumer;

/**
 * The transform panel plus one seek bar per colour adjustment. Hue runs 0 to 360 degrees,
 * saturation 0 to 200 percent, brightness, contrast and temperature -100 to 100 around a centred
 * bar, opacity 0 to 100 percent.
 */
public class ImageToolPanel extends SketchToolPanel {

    public static LayerEditor create(BaseLayer layer, ViewGroup container, ResultListener listener) {
        return new ImageToolPanel(layer, container, listener);
    }

    private ImageToolPanel(BaseLayer layer, ViewGroup container, ResultListener listener) {
        super(layer, container, listener, R.layout.panel_image_tool);
        bind(R.id.hue, layer.getHue(), layer::setHue);
        bind(R.id.saturation, layer.getSaturation(), layer::setSaturation);
        // The bar centres zero at 100: a brightness of -30 shows as progress 70, and dragging to
        // 150 sets brightness 50.
        bind(R.id.brightness, layer.getBrightness() + 100, i -> layer.setBrightness(i - 100));
        bind(R.id.contrast, layer.getContrast() + 100, i -> layer.setContrast(i - 100));
        bind(R.id.temperature, layer.getTemperature() + 100, i -> layer.setTemperature(i - 100));
        // Rounding keeps an opacity such as 0.29 at progress 29 rather than truncating 28.999 to
        // 28.
        bind(R.id.opacity, Math.round(layer.getOpacity() * 100), i -> layer.setOpacity(i / 100f));
    }

    private void bind(int id, int progress, IntConsumer setter) {
        SeekBar seekBar = container.findViewById(id);
        // The progress is set before the listener is attached, so the starting value is not
        // written back to the layer.
        seekBar.setProgress(progress);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // fromUser is ignored, so programmatic progress changes also reach the layer.
                setter.accept(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
