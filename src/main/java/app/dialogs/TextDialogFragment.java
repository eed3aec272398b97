/*
 * Edits one piece of text in a dialog and always sends the current text to the target fragment as
 * RESULT_OK when the dialog is dismissed. The starting text comes from the arguments. The OK
 * button only closes the dialog, and onDismiss sends the result. Closing by back press or an
 * outside touch therefore also returns the edited text.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalnono.dalrotec.R;

public class TextDialogFragment extends DialogFragment {
    private EditText editText;

    /**
     * Needs a target fragment. Results never go to the activity.
     */
    private void returnText(String text) {
        Intent data = new Intent();
        data.putExtra("com.example.sketchbook.TextDialog.text", text);
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
    }

    public static TextDialogFragment newInstance(String text) {
        TextDialogFragment fragment = new TextDialogFragment();
        Bundle args = new Bundle();
        args.putString("key_text", text);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // editText is set in onCreateDialog, which runs before any dismissal. This step reports
        // whatever is in the field at that moment.
        returnText(editText.getText().toString());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_text_dialog, null, false);
        editText = view.findViewById(R.id.edit_text);
        // A missing or null key_text leaves the field empty.
        editText.setText(getArguments().getString("key_text"));

        return new AlertDialog.Builder(getContext())
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                })
                .create();
    }
}
