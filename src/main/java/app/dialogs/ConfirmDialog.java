package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalnono.dalrotec.R;

/**
 * A message with a positive and a negative button. The buttons report RESULT_OK and
 * RESULT_CANCELED to the target fragment; a dismissal without a button reports nothing. A null
 * label falls back to OK or Cancel.
 */
public class ConfirmDialog extends DialogFragment {

    public static ConfirmDialog newInstance(String message, String positive, String negative) {
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putString("positive", positive);
        args.putString("negative", negative);

        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setArguments(args);
        return dialog;
    }

    private void finishWithResult(int resultCode) {
        getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String positive = args.getString("positive");
        String negative = args.getString("negative");
        return new AlertDialog.Builder(getContext())
                .setMessage(args.getString("message"))
                .setPositiveButton(positive != null ? positive : getString(R.string.ok),
                        (dialog, which) -> finishWithResult(Activity.RESULT_OK))
                .setNegativeButton(negative != null ? negative : getString(R.string.cancel),
                        (dialog, which) -> finishWithResult(Activity.RESULT_CANCELED))
                .create();
    }
}
