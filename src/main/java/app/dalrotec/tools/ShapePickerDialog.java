package app.dalrotec.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalnono.dalrotec.R;

import java.util.ArrayList;

public class ShapePickerDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Passes the chosen curve or shape type back to the caller and closes the dialog.
     */
    private void finishWithSelection(String resultKey, int type) {
        Intent data = new Intent();
        data.putExtra(resultKey, type);
        // The target fragment is called without a null check, so one must be set before showing.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        dismiss();
    }

    public static ShapePickerDialog newInstance() {
        return new ShapePickerDialog();
    }

    @Override
    public void onClick(View v) {

        // A clicked view whose id matches no case sends nothing, and the dialog stays open.
        switch (v.getId()) {
            case R.id.line:
                finishWithSelection("selected_curve", 4);
                break;
            case R.id.curve_3:
                finishWithSelection("selected_curve", 5);
                break;
            case R.id.curve_4:
                finishWithSelection("selected_curve", 6);
                break;
            case R.id.square:
                finishWithSelection("selected_shape", 0);
                break;
            case R.id.oval:
                finishWithSelection("selected_shape", 1);
                break;
            case R.id.triangle_1:
                finishWithSelection("selected_shape", 2);
                break;
            case R.id.triangle_2:
                finishWithSelection("selected_shape", 3);
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.fragmnet_shape_picker_dialog
                , null, false);

        // Only the ImageViews that getTouchables returns get this class as their listener, and
        // each one also needs a case in onClick, or a tap on it does nothing.
        ArrayList<View> sub_views = v.getTouchables();
        for (View sub_view: sub_views) {
            if (sub_view instanceof ImageView) {
                sub_view.setOnClickListener(this);
            }
        }

        // The handler given with R.string.cancel reports Activity.RESULT_CANCELED with null data,
        // so receivers must handle a missing intent.
        return new AlertDialog.Builder(getContext())
                .setView(v)
                .setNegativeButton(R.string.cancel, (dialog, which) -> getTargetFragment()
                        .onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null))
                .create();
    }
}
