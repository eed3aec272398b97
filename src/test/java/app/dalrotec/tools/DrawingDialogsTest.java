/*
 * Shows each drawing dialog fragment with a host fragment as its target and checks what reaches
 * the host's onActivityResult: request code, result code and the extras for the chosen option,
 * text, font family and style, or confirmation. The host is added to DrawingScreen's activity,
 * each show runs pending transactions and idles the main looper so the dialog exists, and each
 * click is followed by another idle so the result is delivered before the assertions run. Since
 * the host keeps only the last result, every check reads what the most recent dialog sent.
 */
package app.dalrotec.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dalnono.dalrotec.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.dialogs.ConfirmDialog;
import app.dialogs.FontFamilyDialogFragment;
import app.dialogs.TextDialogFragment;
import panels.DrawingScreen;

/**
 * Each dialog shown as DrawingFragment shows it, to a target fragment with a request code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DrawingDialogsTest {

    /**
     * Stores only the latest result, overwriting earlier ones, and counts calls, so a test can
     * tell whether a dialog reported at all.
     */
    public static class Host extends Fragment {
        int calls, requestCode, resultCode;
        Intent data;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            calls++;
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        // commitNow attaches the host at once, so getParentFragmentManager works in show.
        new DrawingScreen().activity.getSupportFragmentManager().beginTransaction()
                .add(host, "host").commitNow();
    }

    /**
     * The target fragment and request code are how results come back to Host.onActivityResult; the
     * cast requires every dialog tested here to build an AlertDialog.
     */
    private AlertDialog show(DialogFragment dialog, int requestCode) {
        dialog.setTargetFragment(host, requestCode);
        dialog.show(host.getParentFragmentManager(), null);
        idle();
        return (AlertDialog) dialog.getDialog();
    }

    /**
     * Both steps are needed: executePendingTransactions completes the show transaction, and idling
     * the looper runs work posted to the main thread, such as dismissing the dialog after a click.
     */
    private void idle() {
        host.getParentFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void optionDialogsReturnTheChosenOption() {
        show(ImageImportDialog.newInstance(), 105).findViewById(R.id.camera).performClick();
        idle();
        assertEquals(105, host.requestCode);
        // Choosing camera is expected to return option 1 under chosen_option_key.
        assertEquals(1, host.data.getIntExtra("chosen_option_key", -1));

        show(MoreOptionsDialog.newInstance(), 107).findViewById(R.id.add_shape).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, host.resultCode);
        assertEquals(3, host.data.getIntExtra("selected_option", -1));

        show(ShapePickerDialog.newInstance(), 104).findViewById(R.id.curve_4).performClick();
        idle();
        // A curve choice sets selected_curve, 6 for curve_4, and leaves selected_shape unset, so
        // its default -1 comes back.
        assertEquals(6, host.data.getIntExtra("selected_curve", -1));
        assertEquals(-1, host.data.getIntExtra("selected_shape", -1));

        show(ShapePickerDialog.newInstance(), 104).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative button reports a cancel with no Intent, so data is null.
        assertEquals(Activity.RESULT_CANCELED, host.resultCode);
        assertNull(host.data);
    }

    @Test
    public void textDialogReturnsTheEditedText() {
        AlertDialog dialog = show(TextDialogFragment.newInstance("old"), 110);
        EditText editText = dialog.findViewById(R.id.edit_text);
        assertEquals("old", editText.getText().toString());
        editText.setText("new text");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(110, host.requestCode);
        assertEquals("new text", host.data.getStringExtra("com.example.sketchbook.TextDialog.text"));
    }

    @Test
    public void fontDialogReturnsFamilyAndStyleOrCancels() {
        AlertDialog dialog = show(FontFamilyDialogFragment.newInstance("monospace", 2), 111);
        Spinner family = dialog.findViewById(R.id.font_family_spinner);
        Spinner style = dialog.findViewById(R.id.style_spinner);
        // The arguments are turned into spinner positions: monospace is expected at family
        // position 1 and style 2 at position 2.
        assertEquals(1, family.getSelectedItemPosition());
        assertEquals(2, style.getSelectedItemPosition());
        family.setSelection(3);
        style.setSelection(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, host.resultCode);
        // Family position 3 is expected to be serif, while the style is returned as its position,
        // here 1.
        assertEquals("serif", host.data.getStringExtra("selected_font_family_key"));
        assertEquals(1, host.data.getIntExtra("selected_font_style_key", -1));

        show(FontFamilyDialogFragment.newInstance("default", 0), 111)
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Cancelling replaces the previous OK result, and null data shows no font was sent.
        assertEquals(Activity.RESULT_CANCELED, host.resultCode);
        assertNull(host.data);
    }

    @Test
    public void confirmDialogTellsOkFromCancelAndIgnoresBack() {
        AlertDialog dialog = show(ConfirmDialog.newInstance("save?", "Save", "Discard"), 103);
        assertEquals("Save", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, host.resultCode);

        // Null labels still give a negative button; request code 108 shows the result belongs to
        // this second dialog.
        show(ConfirmDialog.newInstance("settings?", null, null), 108)
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(108, host.requestCode);
        assertEquals(Activity.RESULT_CANCELED, host.resultCode);

        // cancel acts like back; calls stays at 2 from the two button clicks, so back must send no
        // result.
        show(ConfirmDialog.newInstance("save?", null, null), 103).cancel();
        idle();
        assertEquals(2, host.calls);
    }
}
