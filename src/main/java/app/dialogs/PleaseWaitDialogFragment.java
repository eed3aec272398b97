/*
 * Shows a blocking wait dialog with a custom view and no buttons. The dialog cannot be cancelled
 * by back press or by touching outside, so it stays until the code that showed it dismisses it.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalnono.dalrotec.R;

public class PleaseWaitDialogFragment extends DialogFragment {

    public static PleaseWaitDialogFragment newInstance() {
        return new PleaseWaitDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.fragmnet_please_wait_dialog, null, false);
        Dialog dialog = new AlertDialog.Builder(getContext())
                .setView(contentView)
                .create();

        // Blocks the back key through the fragment. The next line covers touches outside, which
        // this call does not.
        setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }
}
