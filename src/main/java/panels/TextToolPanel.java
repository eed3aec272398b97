/*
 * Binds the text panel's layout to the host: the superclass constructor inflates it and wires
 * apply and cancel, then the edit-text, font and colour buttons pass their clicks straight to the
 * host's listeners. The host later pushes its results back through setText and setFont, which cast
 * the edited layer to TextLayer.
 */
package panels;

import android.view.View;
import android.view.ViewGroup;

import com.dalnono.dalrotec.BaseLayer;
import com.dalnono.dalrotec.R;
import com.dalnono.dalrotec.TextLayer;

/**
 * Edits a text layer: its buttons hand the text, font and colour choices to the host, which
 * returns the results through setText and setFont.
 */
public class TextToolPanel extends LayerEditor {

    public static TextToolPanel create(BaseLayer layer, ViewGroup container, ResultListener listener,
                                       View.OnClickListener onEditText, View.OnClickListener onFont,
                                       View.OnClickListener onColor) {
        return new TextToolPanel(layer, container, listener, onEditText, onFont, onColor);
    }

    private TextToolPanel(BaseLayer layer, ViewGroup container, ResultListener listener,
                          View.OnClickListener onEditText, View.OnClickListener onFont,
                          View.OnClickListener onColor) {
        // The super call must come first, because it inflates panel_text_tool into the container;
        // until then the findViewById calls below would find no buttons.
        super(layer, container, listener, R.layout.panel_text_tool);
        container.findViewById(R.id.edit_text_button).setOnClickListener(onEditText);
        container.findViewById(R.id.font).setOnClickListener(onFont);
        container.findViewById(R.id.color).setOnClickListener(onColor);
    }

    /**
     * The layer must be a TextLayer or the cast throws ClassCastException; the redraw request
     * makes the canvas show the new text at once.
     */
    public void setText(String text) {
        TextLayer layer = (TextLayer) getLayer();
        layer.setText(text);
        layer.notifyInvalidate();
    }

    /**
     * Family and style are set together from one dialog result; the same TextLayer cast rule
     * applies.
     */
    public void setFont(String fontFamily, int fontStyle) {
        TextLayer layer = (TextLayer) getLayer();
        layer.setFontFamily(fontFamily);
        layer.setFontStyle(fontStyle);
    }
}
