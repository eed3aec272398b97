/*
 * Asks the user to confirm a removal and reports OK or Cancel to whoever opened it. Two factories
 * store different arguments. One stores a request code for a host activity that receives the
 * result. The other stores a list of gallery items that travels back to a target fragment inside
 * the result intent. finishWithResult chooses the receiver at click time based on whether a target
 * fragment is set.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalnono.dalrotec.R;

import java.util.ArrayList;

public class ConfirmDeletionDialogFragment extends DialogFragment {
    private void onPositiveClicked(DialogInterface dialog, int which) {
        finishWithResult(Activity.RESULT_OK);
    }

    private void onNegativeClicked(DialogInterface dialog, int which) {
        finishWithResult(Activity.RESULT_CANCELED);
    }

    /**
     * Meant for the activity path. With a target fragment set, the result would carry null gallery
     * items.
     */
    public static ConfirmDeletionDialogFragment newInstance(int requestCode) {
        ConfirmDeletionDialogFragment dialogFragment = new ConfirmDeletionDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("request_code", requestCode);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    /**
     * Meant for the target fragment path. Used without one, the activity receives request code 0,
     * because Bundle.getInt defaults to 0 for a missing key.
     */
    public static ConfirmDeletionDialogFragment newInstanceWithItems(ArrayList items) {
        ConfirmDeletionDialogFragment dialogFragment = new ConfirmDeletionDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("gallery_items", items);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    /**
     * When getTargetFragment() is non-null the result goes there with gallery_items, null for
     * dialogs from newInstance. Otherwise getActivity() must implement ResultListener, receiving
     * request_code and null data, or the result is dropped.
     */
    private void finishWithResult(int resultCode) {
        if (getTargetFragment() != null) {
            Intent data = new Intent();
            // The items come back unchanged so the receiver knows what to delete without keeping
            // its own copy.
            data.putExtra("gallery_items", getArguments().getParcelableArrayList("gallery_items"));
            getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, data);
        } else {
            // Below this point there is no target fragment. Only an activity implementing
            // ResultListener hears the answer.
            if (!(getActivity() instanceof ResultListener)) return;
            ((ResultListener) getActivity()).onResult(getArguments().getInt("request_code"), resultCode, null);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout's root must be a TextView, or this cast throws ClassCastException.
        TextView contentView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.fragment_confirm_deletion_dialog, null);
        contentView.setText(R.string.remove_confirmation);
        return new AlertDialog.Builder(getContext())
                .setView(contentView)
                .setPositiveButton(R.string.ok, (dialog, which) -> onPositiveClicked(dialog, which))
                .setNegativeButton(R.string.cancel, (dialog, which) -> onNegativeClicked(dialog, which))
                .create();

    }
}
