/*
 * Shows a dialog with two image sources and reports the tapped one to the target fragment with
 * RESULT_OK as an int extra under "chosen_option_key", 0 for gallery and 1 for camera, then
 * dismisses itself. Closing the dialog without tapping an option sends no result at all.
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

public class ImageImportDialog extends DialogFragment {

    public static ImageImportDialog newInstance() {
        return new ImageImportDialog();
    }

    /**
     * Passes the chosen source option back to the caller and closes the dialog.
     */
    private void finishWithChoice(int choice) {
        Intent data = new Intent();
        data.putExtra("chosen_option_key", choice);
        // Every path here sends a non-null intent.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The parent is null because AlertDialog supplies the container through setView.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_image_import_option_dialog
                , null, false);

        view.findViewById(R.id.gallery).setOnClickListener(v
                -> finishWithChoice(0));

        view.findViewById(R.id.camera).setOnClickListener(v
                -> finishWithChoice(1));

        return new AlertDialog.Builder(getContext())
                .setView(view)
                .create();
    }
}
