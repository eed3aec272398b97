package app.dialogs;

import android.content.Intent;

/**
 * Fallback receiver for ConfirmDeletionDialogFragment when getTargetFragment() is null.
 */
public interface ResultListener {
    void onResult(int requestCode, int resultCode, Intent data);
}
