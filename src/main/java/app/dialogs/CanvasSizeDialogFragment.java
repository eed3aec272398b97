/*
 * Asks the user for a canvas width and height and sends the result to the target fragment as a
 * RESULT_OK intent with width and height extras. onCreate derives a default size from the real
 * display size, which seeds the two fields. The default-size button returns that size directly,
 * and the square button returns the shorter side for both dimensions. OK validates the typed
 * numbers against 1 and 1.5 times the larger default before returning them. Cancel or an invalid
 * entry sends nothing.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalnono.dalrotec.R;

public class CanvasSizeDialogFragment extends DialogFragment {
    /**
     * Computed once in onCreate, before onCreateDialog reads them to fill the fields and to set
     * the upper limit.
     */
    private int defaultWidth;
    private int defaultHeight;

    private EditText widthEditText;
    private EditText heightEditText;

    /**
     * Dismisses first, then reports, so the target sees the result after the dialog starts
     * closing.
     */
    private void onDefaultSizeClicked(View v) {
        dismiss();
        returnSize(defaultWidth, defaultHeight);
    }

    private void onSquareClicked(View v) {
        dismiss();
        // With defaults 1080 by 1770, both sides become 1080.
        int defaultSquare = Math.min(defaultWidth, defaultHeight);
        returnSize(defaultSquare, defaultSquare);
    }

    public static CanvasSizeDialogFragment newInstance() {
        return new CanvasSizeDialogFragment();
    }

    /**
     * Requires a target fragment set by the caller. Results never go to the activity.
     */
    private void returnSize(int width, int height) {
        Intent data = new Intent();
        data.putExtra("width", width);
        data.putExtra("height", height);

        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Point displaySize = new Point();
        // getRealSize includes areas such as system bars, so the default reflects the full screen.
        getActivity().getWindowManager().getDefaultDisplay().getRealSize(displaySize);

        int spaceForText = (int) getResources().getDimension(R.dimen.d_50_dp);
        boolean isPhone = getResources().getBoolean(R.bool.is_phone);
        // && binds tighter than ||, so this reads as (phone and landscape) or (tablet and
        // portrait). In those cases the axes are swapped so the canvas keeps the device's natural
        // orientation.
        if (isPhone && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                || !isPhone && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            defaultWidth = displaySize.y;
            // The height loses the space reserved for text. On a 1920 by 1080 phone in landscape,
            // with 150 px reserved, the default is width 1080 and height 1770.
            defaultHeight = displaySize.x - spaceForText;
        } else {
            defaultWidth = displaySize.x;
            defaultHeight = displaySize.y - spaceForText;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View mainView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_canvas_size_dialog, null);

        widthEditText = mainView.findViewById(R.id.width_edit_text);
        // Pre-fills both fields with the computed default through a formatted string resource.
        widthEditText.setText(getString(R.string.number, defaultWidth));

        heightEditText = mainView.findViewById(R.id.height_edit_text);
        heightEditText.setText(getString(R.string.number, defaultHeight));

        mainView.findViewById(R.id.default_size).setOnClickListener(v -> onDefaultSizeClicked(v));

        mainView.findViewById(R.id.square).setOnClickListener(v -> onSquareClicked(v));

        return new AlertDialog.Builder(getContext())
                .setView(mainView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int width;
                        int height;
                        try {
                            // Empty or non-numeric text throws NumberFormatException, which shows
                            // the size error toast. An error only skips the result, because
                            // AlertDialog buttons close the dialog anyway.
                            width = Integer.parseInt(widthEditText.getText().toString());
                            height = Integer.parseInt(heightEditText.getText().toString());
                        } catch (NumberFormatException e) {
                            Toast.makeText(getContext(), R.string.message_for_canvas_size_error, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Zero and negative sizes are rejected with the same message as unparsable
                        // input.
                        if (width < 1 || height < 1) {
                            Toast.makeText(getContext(), R.string.message_for_canvas_size_error, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Allow at most 1.5 times the larger display dimension
                        int max = (int) (1.5f * Math.max(defaultHeight, defaultWidth));
                        // With defaults 1080 by 1770, max is (int)(1.5 × 1770) = 2655, so 3000 by
                        // 2000 is refused.
                        if (width > max || height > max) {
                            Toast.makeText(getContext(), getString(R.string.message_for_too_big_canvas_size, max), Toast.LENGTH_LONG).show();
                            return;
                        }

                        returnSize(width, height);

                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();

    }
}
