/*
 * Exercises the colour picker dialog inside a bare, themed AppCompatActivity. open() attaches a
 * Host fragment as target with request code 101 and shows the picker. Host collects live colours
 * through onColorResult and the final outcome through onActivityResult. Tests type hex, tap
 * swatches on pager pages, drag on the picker view or press buttons, then read the outcome through
 * returned(). returned() presses OK and checks that the old colour came back too. Recent colours
 * are read from PaletteStore, so tests that press OK also check what was saved there.
 */
package com.dalnono.dalrotec.colorpicker;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.dalnono.dalrotec.R;
import com.dalnono.dalrotec.SBViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.palette.PaletteStore;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ColorPickerDialogFragmentTest {

    /** Stands where DrawingFragment stands: the target fragment that gets the results. */
    public static class Host extends Fragment implements ColorPickerDialogFragment.OnColorResultListener {
        /**
         * -2 matches neither RESULT_OK (-1) nor RESULT_CANCELED (0), so a test can tell when no
         * result arrived.
         */
        int resultCode = -2;
        Intent data;
        /**
         * Every colour the picker reports while it is open, in arrival order.
         */
        final List<Integer> live = new ArrayList<>();

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // open() always registers the host with 101, so any other code means the result was
            // routed to the wrong request.
            assertEquals(101, requestCode);
            this.resultCode = resultCode;
            this.data = data;
        }

        @Override
        public void onColorResult(int requestCode, int color) {
            live.add(color);
        }
    }

    /**
     * The starting colour for most tests, which returned() expects back as old_color.
     */
    static final int OLD = 0xFF336699;

    ActivityController<AppCompatActivity> controller;
    AppCompatActivity activity;
    Host host;
    AlertDialog dialog;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup creates the activity, because the AppCompat widgets in the
        // dialog need an AppCompat theme.
        controller.get().setTheme(R.style.AppTheme);
        activity = controller.setup().get();
    }

    /** Opens the picker the way DrawingFragment does: a target fragment and a request code. */
    void open(boolean alpha) {
        open(alpha, OLD);
    }

    void open(boolean alpha, int color) {
        host = new Host();
        // commitNow attaches the host synchronously, so it is added before it becomes the picker's
        // target.
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
        ColorPickerDialogFragment f = ColorPickerDialogFragment.newInstance(color, alpha);
        f.setTargetFragment(host, 101);
        f.show(activity.getSupportFragmentManager(), null);
        // Idling runs the posted show, so getDialog returns the built dialog.
        shadowOf(getMainLooper()).idle();
        dialog = (AlertDialog) f.getDialog();
    }

    void press(int button) {
        dialog.getButton(button).performClick();
        // The looper is idled so that work posted by the click runs before the caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    int returned() {
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, host.resultCode);
        // returned() is only valid after open() with the default OLD colour.
        assertEquals(OLD, host.data.getIntExtra("old_color", 0));
        return host.data.getIntExtra("selected_color", 0);
    }

    <T extends View> T find(int id) {
        return dialog.findViewById(id);
    }

    void page(int index) {
        ((SBViewPager) find(R.id.view_pager)).setCurrentItem(index, false);
        // setCurrentItem without smooth scroll, plus a second of idle time, lets the page switch
        // and its layout settle.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    List<Integer> recent() {
        return PaletteStore.ofRecentColors(activity).readColors();
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // This is a single-pointer event at (x, y) in v's coordinates with no meta state, and it
        // is recycled after dispatch.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Drags the hue bar to its top (red), then the saturation-value marker to its top right. */
    void dragToPureRed(ColorPickerView picker, SBViewPager pager) {
        float density = picker.getResources().getDisplayMetrics().density;
        int w = picker.getWidth(), h = picker.getHeight();
        // The hue bar runs down the right edge inside the padding, so 12 dp in from there lands on
        // it.
        float hueX = w - picker.getPaddingRight() - 12 * density;
        touch(picker, MotionEvent.ACTION_DOWN, hueX, h / 2f);
        // While a drag is active on the picker, the pager's swiping is off so the gesture cannot
        // flip pages, and ACTION_UP turns it back on.
        assertFalse(pager.isSwipeEnabled());
        // Moving to y = -50, above the view, pushes the hue past its top end, which the test
        // expects to give red.
        touch(picker, MotionEvent.ACTION_MOVE, hueX, -50);
        touch(picker, MotionEvent.ACTION_UP, hueX, -50);
        assertTrue(pager.isSwipeEnabled());
        touch(picker, MotionEvent.ACTION_DOWN, w / 4f, h / 2f);
        // An x of twice the width and a y above the top push the marker past the top-right corner,
        // giving full saturation and value.
        touch(picker, MotionEvent.ACTION_MOVE, w * 2f, -50);
        touch(picker, MotionEvent.ACTION_UP, w * 2f, -50);
    }

    @Test
    public void typedHexIsSentLiveAndReturnedWithOk() {
        open(false);
        EditText hex = find(R.id.color_edit_text);
        // Without alpha the field shows six upper-case digits: the colour minus its FF alpha byte.
        assertEquals("336699", hex.getText().toString());
        hex.setText("2187BB");
        // setText alone sends one live colour, with full alpha added in front of the six digits.
        assertEquals(Arrays.asList(0xFF2187BB), host.live);
        assertEquals(0xFF2187BB, returned());
    }

    @Test
    public void alphaPickerKeepsTheAlphaOfTypedHex() {
        open(true);
        EditText hex = find(R.id.color_edit_text);
        hex.setText("802187BB");
        // With alpha on, the typed leading 80 byte survives into the result.
        assertEquals(0x802187BB, returned());
    }

    @Test
    public void aNearlyTransparentColourShowsAllEightDigits() {
        open(true, 0x05FF0000);
        // A low alpha keeps its leading zero, so the field shows all eight digits in lower case.
        assertEquals("05ff0000", ((EditText) find(R.id.color_edit_text)).getText().toString());
    }

    @Test
    public void badHexShowsToastAndChangesNothing() {
        open(false);
        EditText hex = find(R.id.color_edit_text);
        hex.setText("12ZZ");
        // IME_ACTION_DONE on the invalid text raises the toast. Nothing is sent live, and OK still
        // returns the old colour.
        hex.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(activity.getString(R.string.please_enter_valid_color), ShadowToast.getTextOfLatestToast());
        assertTrue(host.live.isEmpty());
        assertEquals(OLD, returned());
    }

    @Test
    public void defaultSwatchAndCopicColourAreReturned() {
        open(false);
        // Page 2 holds the default swatches. The loop picks whichever pager child is a
        // ColorCircleLayout, because child order need not match page order.
        page(2);
        ViewGroup pager = find(R.id.view_pager);
        View defaultPage = pager.getChildAt(0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof ColorCircleLayout) defaultPage = pager.getChildAt(i);
        }
        ColorView swatch = (ColorView) defaultPage.getTouchables().get(3);
        swatch.performClick();
        assertEquals(swatch.getColor(), returned());

        open(false);
        // On page 3, tapping the r_0 family reveals its shade slots, which are tagged by index, so
        // tag "5" is the sixth shade.
        page(3);
        ColorView family = find(R.id.r_0);
        family.performClick();
        int[] reds = activity.getResources().getIntArray(R.array.r_0);
        View slot = find(R.id.view_pager).findViewWithTag("5");
        assertEquals(View.VISIBLE, slot.getVisibility());
        slot.performClick();
        // OR-ing in 0xFF000000 makes the expected value opaque however the resource array stores
        // alpha.
        assertEquals(reds[5] | 0xFF000000, returned());
    }

    @Test
    public void aPagerWithSwipingOffKeepsItsPageWhenDraggedWhereNoSwatchIs() {
        open(false);
        page(2);
        SBViewPager pager = find(R.id.view_pager);
        // With swiping off, a drag from near the right edge to near the left must not flip the
        // page when it starts on no swatch.
        pager.setSwipeEnabled(false);
        int w = pager.getWidth();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            touch(pager, action, action == MotionEvent.ACTION_DOWN ? w - 2 : 2, 1);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void draggedColourIsReturnedAndJoinsRecentColoursNewestFirst() {
        List<Integer> ten = new ArrayList<>();
        // Ten stored recents, 0xFF000010 through 0xFF000019.
        for (int i = 0; i < 10; i++) ten.add(0xFF000010 + i);
        PaletteStore.ofRecentColors(activity).writeColors(ten);

        open(false);
        page(0);
        dragToPureRed(find(R.id.color_picker), find(R.id.view_pager));
        assertEquals("FF0000", ((EditText) find(R.id.color_edit_text)).getText().toString());
        assertEquals(0xFFFF0000, returned());
        List<Integer> recent = recent();
        // After OK the list still holds ten entries, with red in front and the former first entry
        // now second.
        assertEquals(10, recent.size());
        assertEquals(0xFFFF0000, (int) recent.get(0));
        assertEquals(0xFF000010, (int) recent.get(1));

        // The next picker shows it first among the recent colours; tapping an older one returns
        // it and moves it to the front.
        open(false);
        page(0);
        ColorPickerView picker = find(R.id.color_picker);
        // The recent swatches are the picker's sibling ColorViews, in stored order.
        List<View> swatches = ((View) picker.getParent()).getTouchables();
        swatches.removeIf(v -> !(v instanceof ColorView));
        assertEquals(0xFFFF0000, ((ColorView) swatches.get(0)).getColor());
        // Index 2 is 0xFF000011, after red and 0xFF000010.
        swatches.get(2).performClick();
        assertEquals(0xFF000011, returned());
        assertEquals(0xFF000011, (int) recent().get(0));
        assertEquals(0xFFFF0000, (int) recent().get(1));
    }

    @Test
    public void cancelReturnsCanceledAndStoresNothing() {
        open(false);
        page(0);
        dragToPureRed(find(R.id.color_picker), find(R.id.view_pager));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Activity.RESULT_CANCELED, host.resultCode);
        assertNull(host.data);
        // Cancel stores nothing, even though the drag changed the colour.
        assertTrue(recent().isEmpty());
    }

    @Test
    public void pickPixelAsksForAColourFromTheScreen() {
        open(false);
        find(R.id.pick_pixel).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, host.resultCode);
        // Pick pixel closes the dialog with RESULT_OK and a flag, but no selected colour.
        assertTrue(host.data.getBooleanExtra("pick_color_from_screen", false));
        assertFalse(host.data.hasExtra("selected_color"));
        assertFalse(dialog.isShowing());
    }
}
