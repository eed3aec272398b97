/*
 * Lets the user pick a font family and style from two spinners while a preview text shows the
 * choice live. The initial selections come from the arguments, which newInstance fills. The result
 * is sent from onDestroy to the target fragment, not from the OK button. So any way of closing
 * other than Cancel reports the current selection as RESULT_OK with family-name and style extras.
 * The family names and spinner positions map the same way in three places: the initial selection
 * switch, the preview listener and onDestroy.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.DialogFragment;

import com.dalnono.dalrotec.R;

public class FontFamilyDialogFragment extends DialogFragment {
    private AppCompatSpinner familySpinner;
    private TextView previewText;
    private AppCompatSpinner styleSpinner;

    /**
     * Set only by the Cancel button; while false, onDestroy reports the spinners' selection with
     * RESULT_OK.
     */
    private boolean cancelled = false;

    /**
     * fontFamily should be one of default, monospace, sans_serif or serif, and must not be null,
     * because onCreateDialog switches on it. fontStyle should be one of the four Typeface style
     * constants.
     */
    public static FontFamilyDialogFragment newInstance(String fontFamily, int fontStyle) {
        Bundle args = new Bundle();
        args.putString("font_family_key", fontFamily);
        args.putInt("font_style_key", fontStyle);

        FontFamilyDialogFragment fragment = new FontFamilyDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs after the dialog is gone, so it reads the spinners' last state instead of listening for
     * the OK click.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!cancelled) {
            int familySpinnerPosition = familySpinner.getSelectedItemPosition();
            String fontFamily;
            // Any position past 2 becomes serif. That includes INVALID_POSITION, -1, should
            // nothing be selected.
            if (familySpinnerPosition == 0) {
                fontFamily = "default";
            } else if (familySpinnerPosition == 1) {
                fontFamily = "monospace";
            } else if (familySpinnerPosition == 2) {
                fontFamily = "sans_serif";
            } else {
                fontFamily = "serif";
            }
            int styleSpinnerPosition = styleSpinner.getSelectedItemPosition();
            int style;

            // Same rule for styles. For example, family at position 2 with style at position 1
            // gives "sans_serif" and Typeface.BOLD.
            if (styleSpinnerPosition == 0) {
                style = Typeface.NORMAL;
            } else if (styleSpinnerPosition == 1) {
                style = Typeface.BOLD;
            } else if (styleSpinnerPosition == 2) {
                style = Typeface.ITALIC;
            } else {
                style = Typeface.BOLD_ITALIC;
            }

            // The family strings match the keys accepted by newInstance, so a result can be fed
            // straight back into a new dialog.
            Intent data = new Intent();
            data.putExtra("selected_font_family_key", fontFamily);
            data.putExtra("selected_font_style_key", style);
            // onDestroy needs getTargetFragment() non-null and both spinners already set by onCreateDialog.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        } else {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_font_family_dialog, null);
        previewText = view.findViewById(R.id.preview);

        styleSpinner = view.findViewById(R.id.style_spinner);
        styleSpinner.setAdapter(ArrayAdapter.createFromResource(getContext(), R.array.font_style_array, R.layout.support_simple_spinner_dropdown_item));
        // Both listeners use previewText, which is looked up first because a spinner may report
        // the selections set below at once. Styles apply on top of the current typeface, and a
        // later family choice replaces the typeface and drops the style.
        styleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reads the spinner instead of the position argument. Both give the same index
                // here.
                int spinnerPosition = FontFamilyDialogFragment.this.styleSpinner.getSelectedItemPosition();
                // NORMAL goes through Typeface.create to derive a plain variant of the current
                // typeface. The other styles pass the style to setTypeface.
                if (spinnerPosition == 0) {
                    previewText.setTypeface(Typeface.create(previewText.getTypeface(), Typeface.NORMAL));
                } else if (spinnerPosition == 1) {
                    previewText.setTypeface(previewText.getTypeface(), Typeface.BOLD);
                } else if (spinnerPosition == 2) {
                    previewText.setTypeface(previewText.getTypeface(), Typeface.ITALIC);
                } else {
                    previewText.setTypeface(previewText.getTypeface(), Typeface.BOLD_ITALIC);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // A missing key reads as 0, which equals Typeface.NORMAL.
        int fontStyle = getArguments().getInt("font_style_key");
        // Checks NORMAL, BOLD, ITALIC and BOLD_ITALIC in turn. A value outside these four makes no
        // selection call, so the spinner keeps its own initial item.
        if (fontStyle != Typeface.NORMAL) {
            if (fontStyle != Typeface.BOLD) {
                if (fontStyle != Typeface.ITALIC) {
                    if (fontStyle == Typeface.BOLD_ITALIC) {
                        styleSpinner.setSelection(3);
                    }
                } else {
                    styleSpinner.setSelection(2);
                }
            } else {
                styleSpinner.setSelection(1);
            }
        } else {
            styleSpinner.setSelection(0);
        }

        // The family listener is registered before the adapter is set. The selection made below
        // therefore updates the preview with that family.
        familySpinner = view.findViewById(R.id.font_family_spinner);
        familySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Each family replaces the preview's typeface outright with a system default face.
                int spinnerPosition = familySpinner.getSelectedItemPosition();
                if (spinnerPosition == 0) {
                    previewText.setTypeface(Typeface.DEFAULT);
                } else if (spinnerPosition == 1) {
                    previewText.setTypeface(Typeface.MONOSPACE);
                } else if (spinnerPosition == 2) {
                    previewText.setTypeface(Typeface.SANS_SERIF);
                } else {
                    previewText.setTypeface(Typeface.SERIF);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The adapter order must stay in step with the position mapping in onDestroy and the listener
        // above.
        familySpinner.setAdapter(new ArrayAdapter(getContext(), R.layout.support_simple_spinner_dropdown_item, getResources().getStringArray(R.array.font_family_array)));
        String family = getArguments().getString("font_family_key");
        // A family string outside the four cases makes no selection call. A null string throws
        // NullPointerException from the switch.
        switch (family) {
            case "sans_serif":
                familySpinner.setSelection(2);
                break;
            case "serif":
                familySpinner.setSelection(3);
                break;
            case "monospace":
                familySpinner.setSelection(1);
                break;
            case "default":
                familySpinner.setSelection(0);
                break;
        }

        // The preview always shows the app name as sample text.
        previewText.setText(R.string.app_name);

        // OK has no listener of its own. It only closes the dialog, and onDestroy then reports the
        // selection.
        return new AlertDialog.Builder(getContext())
                .setView(view)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FontFamilyDialogFragment.this.cancelled = true;
                    }
                })
                .create();
    }
}
