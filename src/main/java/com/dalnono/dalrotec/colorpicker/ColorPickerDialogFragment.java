/*
 * Shows a ColorPickerPanel in an AlertDialog and reports the outcome to the target fragment
 * through onActivityResult once the dialog is dismissed. onDismiss chooses among three results
 * from two flags: Cancel sends RESULT_CANCELED, the pick-pixel button sends RESULT_OK with a
 * pick_color_from_screen flag, and any other dismissal saves and sends the selected color. While
 * the dialog is open, each selection is also forwarded at once to a target that implements
 * OnColorResultListener. onCreateDialog builds colorPicker from the arguments set by newInstance,
 * and onResume and onDismiss depend on it.
 */
package com.dalnono.dalrotec.colorpicker;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dalnono.dalrotec.R;

public class ColorPickerDialogFragment extends DialogFragment {

  private ColorPickerPanel colorPicker;
  /**
   * Cleared only by the pick-pixel button, so OK and other dismissals apply the selected color.
   */
  private boolean applySelectedOnDismiss = true;

  /**
   * Takes precedence over applySelectedOnDismiss in onDismiss.
   */
  private boolean cancelled = false;

  private void onPickPixelClicked(View view) {
    applySelectedOnDismiss = false;
    dismiss();
  }

  private void onCancelClicked(DialogInterface dialog, int which) {
    // The button handler runs before the dialog closes, so onDismiss already sees this flag.
    cancelled = true;
  }

  /**
   * Brush colors never offer an alpha channel.
   */
  public static ColorPickerDialogFragment newBrushColorInstance(int oldColor) {
    return newInstance(oldColor, false);
  }

  public static ColorPickerDialogFragment newInstance(int oldColor, boolean alpha) {
    Bundle bundle = new Bundle();
    bundle.putInt("old_color", oldColor);
    bundle.putBoolean("alpha", alpha);

    ColorPickerDialogFragment dialogFragment = new ColorPickerDialogFragment();
    dialogFragment.setArguments(bundle);
    return dialogFragment;
  }

  public interface OnColorResultListener {
    void onColorResult(int requestCode, int color);
  }

  private void notifyColorChanged(int color) {
    Fragment caller = getTargetFragment();
    // A target that does not implement the listener gets no live updates, only the result on
    // dismissal.
    if (caller == null) return;

    if (caller instanceof OnColorResultListener)
      ((OnColorResultListener) caller).onColorResult(getTargetRequestCode(), color);
  }

  private void notifyCancelled() {
    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
  }

  private void sendSelectedColor() {
    Intent result = new Intent();
    result.putExtra("selected_color", colorPicker.getNewColor());
    // The original color is sent back with the new one, so the receiver can compare them or
    // restore the original.
    result.putExtra("old_color", getArguments().getInt("old_color"));
    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result);
  }

  @Override
  public void onResume() {
    super.onResume();
    colorPicker.loadCustomPalette();
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);

    if (cancelled) {
      notifyCancelled();
      return;
    }

    if (applySelectedOnDismiss) { // Apply the selected color
      colorPicker.saveSelectedColor();
      sendSelectedColor();

    } else { // Intend to pick a pixel
      Intent result = new Intent();
      // No selected_color extra is added here; the receiver gets only the old color and the
      // request to pick a pixel.
      result.putExtra("old_color", getArguments().getInt("old_color"));
      result.putExtra("pick_color_from_screen", true);

      getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result);
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    View v =
        LayoutInflater.from(getContext()).inflate(R.layout.fragment_color_manager_dialog, null, false);

    v.findViewById(R.id.pick_pixel)
        .setOnClickListener(view -> ColorPickerDialogFragment.this.onPickPixelClicked(view));

    Bundle args = getArguments();
    boolean alpha = args.getBoolean("alpha", false);
    // Falls back to black if the arguments hold no old color.
    int oldColor = args.getInt("old_color", Color.BLACK);
    colorPicker = new ColorPickerPanel(v, alpha, oldColor);
    colorPicker.setOnColorSelectedListener(ColorPickerDialogFragment.this::notifyColorChanged);

    return new AlertDialog.Builder(getContext())
        .setView(v)
        .setPositiveButton(R.string.ok, null)
        .setNegativeButton(
            R.string.cancel,
            (dialog, which) -> ColorPickerDialogFragment.this.onCancelClicked(dialog, which))
        .create();
  }
}
