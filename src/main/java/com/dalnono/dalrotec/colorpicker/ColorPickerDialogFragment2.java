/*
 * Shows a dialog for choosing an opaque color and reports the choice to its target fragment. The
 * dialog has a picker, a six-digit hex field, a preview view and swatches of recently used colors.
 * The hex field links them: picker moves and swatch taps write hex text, and the text watcher
 * parses that text and pushes the color to the picker and the preview. The preview's background is
 * the result. onDismiss reads it and sends it through onActivityResult with RESULT_OK, or sends
 * RESULT_CANCELED when the negative button has set the cancelled flag.
 */
package com.dalnono.dalrotec.colorpicker;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalnono.dalrotec.BitmapUtil;
import com.dalnono.dalrotec.R;

import java.util.ArrayList;
import java.util.List;

import app.palette.PaletteStore;

public class ColorPickerDialogFragment2 extends DialogFragment {

    /**
     * Hex digits without '#'. Every color change in the dialog passes through this text.
     */
    private TextView hexEditText;

    private View selectedColorView;

    /**
     * Only the negative button sets this, so any other dismissal, such as the back key or a touch
     * outside, is reported as RESULT_OK.
     */
    private boolean cancelled = false;

    /**
     * Handles only the Done action: it hides the keyboard, drops focus and shows a toast if the
     * text does not parse. The color itself was already applied by the text watcher, and returning
     * true consumes the action.
     */
    private boolean onHexEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId != EditorInfo.IME_ACTION_DONE)
            return false;

        BitmapUtil.hideKeyboard(getContext(), hexEditText);

        hexEditText.clearFocus();

        try {
            Color.parseColor("#" + hexEditText.getText().toString());
        } catch (IllegalArgumentException e) {
            Toast.makeText(hexEditText.getContext(), R.string.please_enter_valid_color,
                    Toast.LENGTH_LONG)
                    .show();
        }

        return true;
    }

    /**
     * A swatch tap only rewrites the hex text, and the text watcher then updates the picker and
     * the preview.
     */
    private void onSwatchClick(View view) {
        int newColor = ((ColorView) view).getColor();
        setHexText(newColor);
    }

    private void onCancelClick(DialogInterface dialog, int which) {
        cancelled = true;
    }

    public static ColorPickerDialogFragment2 newInstance() {
        return new ColorPickerDialogFragment2();
    }

    /**
     * onCreateDialog cannot tell a stored 0 from a missing argument, so a color of 0 is replaced
     * by 0xFF2187BB.
     */
    public static ColorPickerDialogFragment2 newInstanceWithColor(@ColorInt int color) {
        Bundle args = new Bundle();
        args.putInt("old_color", color);
        ColorPickerDialogFragment2 colorPickerDialogFragment = new ColorPickerDialogFragment2();
        colorPickerDialogFragment.setArguments(args);
        return colorPickerDialogFragment;
    }

    /**
     * Formats ARGB as eight uppercase digits and drops the alpha pair: 0xFF2187BB gives
     * "FF2187BB", then "2187BB".
     */
    private void setHexText(int color) {
        hexEditText.setText(String.format("%08x", color)
                .toUpperCase()
                .substring(2));
    }

    /**
     * Relies on the background being the ColorDrawable that setBackgroundColor produces. The text
     * watcher keeps it equal to the last hex text that parsed.
     */
    public int getSelectedColor() {
        return ((ColorDrawable) selectedColorView.getBackground()).getColor();
    }

    /**
     * getTargetFragment() is called without a check, so a target fragment must be set before the
     * dialog is shown. The chosen color travels in the "selected_color" extra.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (cancelled) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), RESULT_CANCELED, null);
            super.onDismiss(dialog);
            return;
        }

        Intent data = new Intent();
        data.putExtra("selected_color", getSelectedColor());
        getTargetFragment().onActivityResult(getTargetRequestCode(), RESULT_OK, data);
        super.onDismiss(dialog);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_color_pciker_dialog,
                null);


        selectedColorView = view.findViewById(R.id.selected_color_view);

        // A missing argument and a stored 0 both reach the fallback below.
        int color = getArguments() != null ? getArguments().getInt("old_color", 0) : 0x00000000;

        if (color == 0) {
            color = 0xFF2187BB;
        }
        selectedColorView.setBackgroundColor(color);

        ColorPickerView colorPickerView = view.findViewById(R.id.color_picker_view);
        // The hex field takes only six digits, and those parse with full alpha, so the slider is
        // not offered.
        colorPickerView.setAlphaSliderVisible(false);

        colorPickerView.setOnColorChangedListener(this::setHexText);


        colorPickerView.setColor(color);


        hexEditText = view.findViewById(R.id.color_edit_text);
        // Six characters: RRGGBB without '#' or alpha.
        InputFilter.LengthFilter filter = new InputFilter.LengthFilter(6);
        hexEditText.setFilters(new InputFilter[]{filter});

        // For the fallback 0xFF2187BB, "%x" gives "ff2187bb" and substring(2) leaves "2187bb".
        String currentColorString = String.format("%x", color).substring(2);
        // This runs before the text watcher is attached, so it does not feed back into the picker
        // or the preview.
        hexEditText.setText(currentColorString);


        hexEditText.setOnEditorActionListener(this::onHexEditorAction);

        hexEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //NA
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    int newColor = Color.parseColor("#" + s.toString());

                    // The picker's listener writes back through setHexText, which re-enters this
                    // method. Skipping setColor when the colors already match ends that loop.
                    if (newColor != colorPickerView.getColor()) {
                        colorPickerView.setColor(newColor);
                    }

                    selectedColorView.setBackgroundColor(newColor);

                } catch (IllegalArgumentException e) {
                    // Invalid color hex value
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                //NA
            }
        });

        View.OnClickListener onClickListener = this::onSwatchClick;

        // Swatches show recently used colors from the store, in the order readColors returns them.
        List customColors = PaletteStore.ofRecentColors(view.getContext())
                .readColors();

        List colorViews = new ArrayList();
        // Every ColorView starts hidden, and only slots that receive a stored color reappear. With
        // n colors and m slots, min(n, m) are shown.
        for (View colorView : view.getTouchables()) {
            if (!(colorView instanceof ColorView))
                continue;

            colorViews.add(colorView);
            colorView.setVisibility(View.INVISIBLE);
        }

        final int colorsSize = customColors.size();
        final int colorViewsSize = colorViews.size();

        for (int i = 0; i < colorViewsSize && i < colorsSize; i++) {
            ColorView colorView = (ColorView) colorViews.get(i);

            colorView.setColor(((Integer) customColors.get(i)));
            colorView.setOnClickListener(onClickListener);

            colorView.setVisibility(View.VISIBLE);
        }

        // The OK button has no listener: it only dismisses, and onDismiss delivers the color.
        return new AlertDialog.Builder(getContext()).setView(view)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, this::onCancelClick)
                .create();

    }
}
