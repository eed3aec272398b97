/*
 * Shows a menu of four editing actions and reports the tapped one to the target fragment with
 * RESULT_OK as an int extra under "selected_option": 0 for zoom out, 1 for add text, 2 for add
 * image and 3 for add shape. onCreateDialog binds each button to a handler that only forwards its
 * code to finishWithOption, which sends the result and then dismisses. The Cancel button has no
 * listener, so cancelling closes the dialog without calling the target.
 */
package app.dalrotec.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalnono.dalrotec.R;

public class MoreOptionsDialog extends DialogFragment {

    public static MoreOptionsDialog newInstance() {
        return new MoreOptionsDialog();
    }

    private void onAddImageClicked(View v) {
        finishWithOption(2);
    }

    private void onAddTextClicked(View v) {
        finishWithOption(1);
    }

    private void onAddShapeClicked(View v) {
        finishWithOption(3);
    }

    private void onZoomOutClicked(View v) {
        finishWithOption(0);
    }

    /**
     * Passes the selected option back to the caller and closes the dialog.
     */
    private void finishWithOption(int option) {
        Intent data = new Intent();
        data.putExtra("selected_option", option);
        // The target fragment is used without a null check, so one must be set before showing.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.fragmnet_more_options_dialog
                , null);

        v.findViewById(R.id.add_image).setOnClickListener(this::onAddImageClicked);
        v.findViewById(R.id.add_text).setOnClickListener(this::onAddTextClicked);
        v.findViewById(R.id.add_shape).setOnClickListener(this::onAddShapeClicked);
        v.findViewById(R.id.zoom_out).setOnClickListener(this::onZoomOutClicked);

        return new AlertDialog.Builder(getContext())
                .setView(v)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
