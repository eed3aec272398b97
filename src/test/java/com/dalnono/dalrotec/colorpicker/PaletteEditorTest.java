/*
 * Follows a custom palette from the picker's edit button through the palette editor and back. An
 * instance of ColorPickerDialogFragmentTest opens the picker and launches the editor. The test
 * then adds colours through the second picker, edits and deletes rows, and reorders rows by
 * dragging a handle. Pausing the editor saves the palette. Back in the picker, the custom page
 * must show the saved colours and return one on tap.
 */
package com.dalnono.dalrotec.colorpicker;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnono.dalrotec.R;
import com.dalnono.dalrotec.colorpicker.custom_palette.PaletteEditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.palette.PaletteStore;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PaletteEditorTest {

    PaletteEditorActivity editor;
    RecyclerView list;

    void settle() {
        // A second of idle time lets list animations and fragment transactions finish before rows
        // are read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    View row(int position) {
        // findViewHolderForAdapterPosition gives null for rows that are not laid out, so this only
        // works for visible rows.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    List<String> shown() {
        List<String> hex = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            hex.add(((TextView) row(i).findViewById(R.id.color_hex_num)).getText().toString());
        }
        return hex;
    }

    /** Clicks the button that opens the second picker, then types a colour or cancels. */
    void pick(View button, String hex) {
        button.performClick();
        settle();
        // The picker is found by type among the editor's fragments, and the last match wins.
        ColorPickerDialogFragment2 picker = null;
        for (Fragment f : editor.getSupportFragmentManager().getFragments()) {
            if (f instanceof ColorPickerDialogFragment2) picker = (ColorPickerDialogFragment2) f;
        }
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        if (hex == null) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        } else {
            ((EditText) dialog.findViewById(R.id.color_edit_text)).setText(hex);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        settle();
        // Either button must dismiss the picker, so the next pick finds a fresh one.
        assertFalse(picker.isAdded());
    }

    void touch(int action, float x, float y) {
        ColorPickerDialogFragmentTest.touch(list, action, x, y);
        settle();
    }

    @Test
    public void editedPaletteIsKeptOnPauseAndShownOnTheCustomPage() {
        // The other test class is used here as a helper, so its setUp has to be called by hand.
        ColorPickerDialogFragmentTest host = new ColorPickerDialogFragmentTest();
        host.setUp();
        host.open(false);
        // Page 1 is the custom palette page that carries the edit button.
        host.page(1);
        host.find(R.id.edit_colors).performClick();
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(PaletteEditorActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<PaletteEditorActivity> controller =
                Robolectric.buildActivity(PaletteEditorActivity.class, intent).setup();
        editor = controller.get();
        list = editor.findViewById(R.id.recycler_view);

        View add = editor.findViewById(R.id.add_color);
        pick(add, "112233");
        pick(add, "445566");
        pick(add, "778899");
        pick(add, null);
        // The cancelled pick added no row, so three remain. The editor shows the colours in lower
        // case after a leading #.
        assertEquals(Arrays.asList("#112233", "#445566", "#778899"), shown());

        // Edit replaces row 0 in place, without changing the row count.
        pick(row(0).findViewById(R.id.edit), "AABBCC");
        View delete = row(1).findViewById(R.id.delete);
        View edit = row(1).findViewById(R.id.edit);
        delete.performClick();
        // Taps before the row is gone remove nothing more and open no picker.
        delete.performClick();
        // The edit button of the row that was just deleted is tapped as well, and no second picker
        // may appear.
        edit.performClick();
        settle();
        for (Fragment f : editor.getSupportFragmentManager().getFragments()) {
            assertFalse(f instanceof ColorPickerDialogFragment2);
        }
        // Only the middle colour was removed.
        assertEquals(Arrays.asList("#aabbcc", "#778899"), shown());

        // The first row's handle is held and moved one and a half rows down.
        View handle = row(0).findViewById(R.id.drag);
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y = handle.getTop() + handle.getHeight() / 2f;
        // step is the distance between two row tops, that is, one row's height.
        float step = row(1).getTop() - row(0).getTop();
        touch(MotionEvent.ACTION_DOWN, x, y);
        // The moves go in quarter-row steps up to 6/4, or 1.5 rows, past the middle of the second
        // row, so the two rows swap.
        for (int i = 1; i <= 6; i++) touch(MotionEvent.ACTION_MOVE, x, y + step * i / 4);
        touch(MotionEvent.ACTION_UP, x, y + step * 6 / 4);
        assertEquals(Arrays.asList("#778899", "#aabbcc"), shown());

        controller.pause();
        // Pausing saves the palette in display order as opaque colour ints.
        assertEquals(Arrays.asList(0xFF778899, 0xFFAABBCC),
                PaletteStore.ofCustomPalette(editor).readColors());

        // Back in the picker, the custom page shows the palette, and a tap returns its colour.
        host.controller.pause().resume();
        // After the picker's activity pauses and resumes, the custom page's ColorView siblings are
        // the two saved colours in order.
        List<View> swatches = ((View) host.find(R.id.edit_colors).getParent()).getTouchables();
        swatches.removeIf(v -> !(v instanceof ColorView));
        assertEquals(2, swatches.size());
        assertEquals(0xFF778899, ((ColorView) swatches.get(0)).getColor());
        View second = swatches.get(1);
        second.performClick();
        // returned() presses OK and also checks that old_color is the picker's default starting
        // colour.
        assertEquals(0xFFAABBCC, host.returned());
    }
}
