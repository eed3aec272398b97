/*
 * Robolectric tests that drive the drawing activity as a user would. Each test builds the activity
 * from an intent and then clicks its views and dialog buttons or sends synthetic touches to the
 * canvas container and the layer list. Results are read back from LayerView's layer list and from
 * pixel counts of layer bitmaps. Every helper reads the shared activity field, so open must run
 * before any of them. Clicks, strokes and drags idle the main looper afterwards, so that posted
 * work, dialogs and layout have settled before the next step looks at the screen.
 */
package com.dalnono.dalrotec.drawing_ui;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.dalrotec.tools.DrawingFragment;
import app.dalrotec.tools.ImageImportDialog;
import app.dalrotec.tools.MoreOptionsDialog;
import app.dalrotec.tools.ShapePickerDialog;
import app.dialogs.ConfirmDialog;
import app.dialogs.FontFamilyDialogFragment;
import app.dialogs.TextDialogFragment;
import app.lowmemory.LowMemoryDialog;
import app.shape.CurveLayer;
import app.shape.ResizableShape;
import app.storage.FileTasksThread;

import com.dalnono.dalrotec.BaseLayer;
import com.dalnono.dalrotec.BitmapItem;
import com.dalnono.dalrotec.ColorLayer;
import com.dalnono.dalrotec.DrawableItem;
import com.dalnono.dalrotec.LayerView;
import com.dalnono.dalrotec.LayerViewContainer;
import com.dalnono.dalrotec.R;
import com.dalnono.dalrotec.SketchLayer;
import com.dalnono.dalrotec.TextLayer;
import com.dalnono.dalrotec.colorpicker.ColorPickerDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The drawing screen driven as a user would: taps on its buttons and dialogs, drags on the
 * canvas (phone layout unless a test says otherwise).
 */
@RunWith(RobolectricTestRunner.class)
public class DrawingActivityTest {
    /**
     * Replaced by each call to open; a test that reopens the activity goes on working with the new
     * instance only.
     */
    private DrawingActivity activity;

    private void open(Intent intent) {
        // setup() takes the activity through create, start and resume until it is visible. Idling
        // afterwards runs whatever the activity posted while starting, so the first layers are
        // present when the test reads them.
        activity = Robolectric.buildActivity(DrawingActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private void newSketch() {
        // The two values 300 and 400 are passed through to the activity. Every test that starts
        // from a blank sketch uses them.
        open(DrawingActivity.createDimensionIntent(RuntimeEnvironment.getApplication(), new int[]{300, 400}));
    }

    private List<DrawableItem> layers() {
        // The order is the list's own order, and the tests rely on it: index 0 is the background
        // colour layer and later indices are layers added on top of it.
        return ((LayerView) activity.findViewById(R.id.layers_view)).getLayers().getList();
    }

    private static void idle() {
        // Advances the looper clock by one second and runs every task due in that time, so delayed
        // posts such as animations finish before the test continues.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private void click(int id) {
        click(activity.findViewById(id));
    }

    private static void click(View v) {
        // performClick returns false when no click listener ran, so clicking a view that is not
        // wired up fails the test here instead of at a later assertion.
        assertTrue(v.performClick());
        idle();
    }

    /** The newest dialog fragment of that class. */
    private <T extends DialogFragment> T dialog(Class<T> type) {
        List<Fragment> fs = activity.getSupportFragmentManager().getFragments();
        // Walks the list from its end, so a dialog shown later is found before an older one of the
        // same class that is still in the manager.
        for (int i = fs.size() - 1; i >= 0; i--)
            if (type.isInstance(fs.get(i))) return type.cast(fs.get(i));
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static void press(DialogFragment f, int button) {
        // The cast fails for a fragment whose dialog is not an appcompat AlertDialog. The button
        // argument is one of AlertDialog's BUTTON_ constants.
        click(((AlertDialog) f.getDialog()).getButton(button));
    }

    /** The layers list row of that layer index. */
    private View row(int index, int id) {
        RecyclerView rv = activity.findViewById(R.id.layers_recycler_view);
        // Idles first so the adapter has bound and laid out the rows. A row that is not laid out
        // has no view holder, and the call below would then throw a NullPointerException.
        idle();
        return rv.findViewHolderForAdapterPosition(index).itemView.findViewById(id);
    }

    private void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A single-pointer event whose down time and event time are both now, with no meta state.
        // It is recycled once it has been dispatched because obtain takes it from a shared pool.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static int painted(Bitmap b) {
        return scan(b)[0];
    }

    /** The number of painted pixels and the highest alpha. */
    private static int[] scan(Bitmap b) {
        int[] r = new int[2];
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++) {
                int a = Color.alpha(b.getPixel(x, y));
                // Only alpha counts, so a pixel of any colour with alpha 1 is counted as painted.
                // A fully transparent bitmap gives {0, 0}.
                if (a != 0) r[0]++;
                r[1] = Math.max(r[1], a);
            }
        return r;
    }

    private SketchLayer sketchLayer() {
        // In a fresh sketch this is the layer drawn on, directly above the background at index 0.
        // It throws if a different kind of layer sits at index 1.
        return (SketchLayer) layers().get(1);
    }

    private int brushColor() {
        // The brush colour is read from the colour button's background, which must be a
        // ColorDrawable or the cast fails.
        return ((ColorDrawable) activity.findViewById(R.id.brush_color).getBackground()).getColor();
    }

    private void pickBrushColor(String hex) {
        click(R.id.brush_color);
        ColorPickerDialogFragment f = dialog(ColorPickerDialogFragment.class);
        ((TextView) f.getDialog().findViewById(R.id.color_edit_text)).setText(hex);
        press(f, AlertDialog.BUTTON_POSITIVE);
    }

    private View inDialog(Class<? extends DialogFragment> type, int id) {
        return dialog(type).getDialog().findViewById(id);
    }

    private void menu(int option) {
        click(R.id.menu);
        // The menu button opens MoreOptionsDialog, and the option is then looked up inside that
        // newest dialog, not in the activity.
        click(inDialog(MoreOptionsDialog.class, option));
    }

    private void text(String text) {
        ((TextView) inDialog(TextDialogFragment.class, R.id.edit_text)).setText(text);
        press(dialog(TextDialogFragment.class), AlertDialog.BUTTON_POSITIVE);
    }

    private void panel(int id) {
        // The lookup is restricted to the first top panel container. Ids such as delete also
        // appear in the layer window, and this makes sure the panel's own view is the one clicked.
        click(((View) activity.findViewById(R.id.top_view_container_0)).findViewById(id));
    }

    /** A drag through the given points, in container coordinates. */
    private void stroke(float... xy) {
        View c = activity.findViewById(R.id.container);
        // The drag starts at the first point. It needs an even number of coordinates, at least
        // two; a single point produces only a down and an up, which is a dot.
        touch(c, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2)
            for (int k = 1; k <= 5; k++)
                touch(c, MotionEvent.ACTION_MOVE, xy[i - 2] + (xy[i] - xy[i - 2]) * k / 5, xy[i - 1] + (xy[i + 1] - xy[i - 1]) * k / 5);
        touch(c, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
        idle();
    }

    private void lasso() {
        click(R.id.pt_selection);
        // A closed rectangle from x 40 to 280 and y 60 to 300 that ends back at its start. A line
        // drawn from x 20 to 300 keeps its two ends outside it.
        stroke(40, 60, 280, 60, 280, 300, 40, 300, 40, 60);
    }

    private static File png(int w, int h, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Every pixel gets the one colour, so any pixel of the imported image can be checked
        // against it.
        b.eraseColor(color);
        File f = File.createTempFile("img", ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, and the quality value has no effect on the output.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    private DrawingFragment fragment() {
        return (DrawingFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Waits for the file thread and the main looper until cond holds. */
    private static void await(BooleanSupplier cond) throws InterruptedException {
        // Polls up to 200 times with 50 ms sleeps, about ten seconds of real time. Idling between
        // polls lets main-thread callbacks posted by the file thread run.
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        // Fails if the condition never held within the polling budget.
        assertTrue(cond.getAsBoolean());
    }

    private List<String> kinds() {
        List<String> k = new ArrayList<>();
        // Simple class names are compared so that the order and kinds of layers can be checked
        // across a save and reopen, where the layer objects themselves are new.
        for (DrawableItem l : layers()) k.add(l.getClass().getSimpleName());
        return k;
    }

    @Test
    public void newSketchOpensWithBackgroundAndSketchLayer() {
        newSketch();
        assertEquals(2, layers().size());
        assertTrue(layers().get(0) instanceof ColorLayer);
        assertTrue(layers().get(1) instanceof SketchLayer);
        // The ad container must hold exactly one child once the activity has settled.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.adViewContainer)).getChildCount());
    }

    @Test
    public void eachToolButtonSelectsItsToolAndDraws() {
        newSketch();
        int[] tools = {R.id.pt_pencil, R.id.pt_crayon, R.id.pt_calligraphy, R.id.pt_brush_0, R.id.pt_brush_1,
                R.id.pt_brush_2, R.id.pt_brush_3, R.id.pt_pen, R.id.pt_marker};
        int before = 0;
        for (int i = 0; i < tools.length; i++) {
            click(tools[i]);
            assertTrue(activity.findViewById(tools[i]).isSelected());
            // Once a later tool has been chosen, the pencil button must no longer be selected.
            assertFalse(activity.findViewById(R.id.pt_pencil).isSelected() && i > 0);
            // Each tool draws on its own row 40 px lower than the previous one, so every stroke
            // adds fresh pixels and the count must grow strictly.
            stroke(20, 20 + 40 * i, 300, 30 + 40 * i);
            int now = painted(sketchLayer().getBitmap());
            assertTrue("tool " + i, now > before);
            before = now;
        }
        click(R.id.pt_eraser);
        // Erases along the first tool's row, so the painted count must drop below the total
        // reached by all the tools.
        stroke(20, 20, 300, 30);
        assertTrue(painted(sketchLayer().getBitmap()) < before);
        // Undo gives back every pixel, the eraser's and each tool's.
        for (int i = 0; i <= tools.length; i++) click(R.id.undo);
        assertEquals(0, painted(sketchLayer().getBitmap()));
    }

    @Test
    public void sizeAndOpacityBarsChangeTheStrokeAndUndoRedo() {
        newSketch();
        SeekBar size = activity.findViewById(R.id.brush_size_and_tolerance_seekbar);
        SeekBar opacity = activity.findViewById(R.id.brush_opacity_seekbar);
        // The seek bar is set directly, which calls its change listener as a user drag would.
        size.setProgress(5);
        stroke(20, 100, 300, 100);
        int thin = painted(sketchLayer().getBitmap());
        click(R.id.undo);
        assertEquals(0, painted(sketchLayer().getBitmap()));
        click(R.id.redo);
        // Redo must bring back exactly the pixels that undo removed.
        assertEquals(thin, painted(sketchLayer().getBitmap()));
        click(R.id.undo);
        size.setProgress(60);
        stroke(20, 100, 300, 100);
        // The same line drawn at size 60 must cover more than three times the pixels of the size-5
        // line.
        assertTrue(painted(sketchLayer().getBitmap()) > 3 * thin);
        click(R.id.undo);
        opacity.setProgress(20);
        stroke(150, 200, 150, 200);
        int[] dot = scan(sketchLayer().getBitmap());
        // A one-point dot at opacity 20 must leave some pixels, with none of them reaching alpha
        // 128, half of the full 255.
        assertTrue(dot[0] > 0 && dot[1] < 128);
    }

    @Test
    public void brushColourFromThePickerAndFromAPixel() {
        newSketch();
        pickBrushColor("0000ff");
        assertEquals(Color.BLUE, brushColor());
        stroke(20, 100, 300, 100);
        pickBrushColor("ff0000");
        stroke(20, 200, 300, 200);
        // The red line is drawn over the blue one on another row, and the checked bitmap pixel
        // must be exactly red.
        assertEquals(Color.RED, sketchLayer().getBitmap().getPixel(150, 190));
        click(R.id.brush_color);
        click(dialog(ColorPickerDialogFragment.class).getDialog().findViewById(R.id.pick_pixel));
        // A one-point tap on the blue line with the pixel picker active must set the brush colour
        // back to blue.
        stroke(160, 100, 160, 100);
        assertEquals(Color.BLUE, brushColor());
    }

    @Test
    public void layersAddHideReorderMergeClearDeleteDuplicateAndOpacity() {
        newSketch();
        stroke(20, 100, 300, 100);
        click(R.id.add_layer_button);
        assertEquals(3, layers().size());
        SketchLayer top = (SketchLayer) layers().get(2);
        stroke(20, 200, 300, 200);
        click(row(2, R.id.visibility));
        assertFalse(top.isVisible());
        click(row(2, R.id.visibility));
        // opacity in the layer window, undone as one step
        click(row(2, R.id.window));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layer_window).getVisibility());
        click(R.id.decrease);
        click(R.id.decrease);
        // Two decrease clicks take the opacity from 1 to 0.98, a step of 0.01 each.
        assertEquals(0.98f, top.getOpacity(), 0.001f);
        click(R.id.duplicate);
        assertEquals(4, layers().size());
        assertTrue(layers().get(3) instanceof SketchLayer);
        // The duplicate carries over the opacity of the layer it was copied from.
        assertEquals(0.98f, ((BaseLayer) layers().get(3)).getOpacity(), 0.001f);
        click(row(3, R.id.window));
        click(R.id.delete);
        assertEquals(3, layers().size());
        click(R.id.undo);
        assertEquals(4, layers().size());
        // The first of these undoes the duplicate, and the second undoes both opacity steps at
        // once, bringing the opacity back to 1.
        click(R.id.undo);
        click(R.id.undo);
        assertEquals(1f, top.getOpacity(), 0.001f);
        // drag the top row below the first sketch layer
        DrawableItem bottom = layers().get(1);
        View from = row(2, R.id.layer_thumbnail), to = row(1, R.id.layer_thumbnail);
        RecyclerView rv = activity.findViewById(R.id.layers_recycler_view);
        // The touch lands 5 px inside the thumbnail. Its x is shifted by the row's left edge
        // because the RecyclerView expects coordinates in its own space.
        float x = ((View) from.getParent()).getLeft() + from.getLeft() + 5;
        // The drag ends 5 px below the bottom of row 1, so the top layer passes the first sketch
        // layer.
        float y0 = ((View) from.getParent()).getTop() + 5, y1 = ((View) to.getParent()).getBottom() + 5;
        touch(rv, MotionEvent.ACTION_DOWN, x, y0);
        idle();
        for (int i = 1; i <= 10; i++) {
            // The drag moves in ten steps with the looper idled after each one, so the list can
            // react to every move.
            touch(rv, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 10);
            idle();
        }
        touch(rv, MotionEvent.ACTION_UP, x, y1);
        idle();
        assertSame(top, layers().get(1));
        assertSame(bottom, layers().get(2));
        // merge down, then clear
        int both = painted(top.getBitmap()) + painted(((SketchLayer) bottom).getBitmap());
        click(row(2, R.id.window));
        // The merge button shows only for a layer that has another sketch layer under it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.merge).getVisibility());
        click(R.id.merge);
        assertEquals(2, layers().size());
        SketchLayer merged = (SketchLayer) layers().get(1);
        // The merged layer must keep at least 90% of the two layers' combined pixel count; for
        // example, 5000 + 5000 painted needs at least 9000.
        assertTrue(painted(merged.getBitmap()) >= both * 9 / 10);
        click(row(1, R.id.window));
        // Row 1 now sits directly on the background, so its window offers no merge.
        assertEquals(View.GONE, activity.findViewById(R.id.merge).getVisibility());
        click(R.id.clear);
        assertTrue(merged.isEmpty());
    }

    @Test
    public void backgroundColour() {
        newSketch();
        // Tapping the background row's thumbnail opens the colour picker for that layer.
        click(row(0, R.id.layer_thumbnail));
        ColorPickerDialogFragment f = dialog(ColorPickerDialogFragment.class);
        ((TextView) f.getDialog().findViewById(R.id.color_edit_text)).setText("ff00ff00");
        press(f, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Color.GREEN, ((ColorLayer) layers().get(0)).getColor());
    }

    @Test
    public void textAddedEditedAndItsFontChanged() {
        newSketch();
        menu(R.id.add_text);
        // Confirming empty text must not add a layer.
        text("");
        assertEquals(2, layers().size());
        menu(R.id.add_text);
        text("Hello");
        TextLayer t = (TextLayer) layers().get(2);
        assertEquals("Hello", t.getText());
        panel(R.id.font);
        FontFamilyDialogFragment ff = dialog(FontFamilyDialogFragment.class);
        ((Spinner) ff.getDialog().findViewById(R.id.font_family_spinner)).setSelection(3);
        ((Spinner) ff.getDialog().findViewById(R.id.style_spinner)).setSelection(1);
        idle();
        press(ff, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Typeface.BOLD, t.getFontStyle());
        panel(R.id.edit_text_button);
        text("Bye");
        assertEquals("Bye", t.getText());
        panel(R.id.apply);
        click(row(2, R.id.window));
        // Reopens the applied text layer for editing from its layer window.
        click(R.id.edit);
        panel(R.id.edit_text_button);
        text("");
        // Setting the text of an existing layer to empty removes that layer.
        assertEquals(2, layers().size());
    }

    @Test
    public void eachShapeAndCurveIsAdded() {
        newSketch();
        int[] ids = {R.id.square, R.id.oval, R.id.triangle_1, R.id.triangle_2, R.id.line, R.id.curve_3, R.id.curve_4};
        for (int i = 0; i < ids.length; i++) {
            menu(R.id.add_shape);
            // Every shape shows inside the phone's 320 dp window.
            View shape = inDialog(ShapePickerDialog.class, ids[i]);
            int[] at = new int[2];
            shape.getLocationOnScreen(at);
            // The bound is 320 dp turned into pixels with the screen density.
            assertTrue(at[0] >= 0 && shape.getWidth() > 0 && at[0] + shape.getWidth() <= 320 * activity.getResources().getDisplayMetrics().density);
            click(shape);
            DrawableItem l = layers().get(2 + i);
            // The first four picks are resizable shapes. The rest are curves whose type equals
            // their index in ids: 4, 5 and 6.
            if (i < 4) assertTrue(l instanceof ResizableShape);
            else assertEquals(i, ((CurveLayer) l).getCurveType());
            // Back closes the open shape panel first and asks nothing.
            activity.onBackPressed();
            idle();
            assertEquals(0, ((ViewGroup) activity.findViewById(R.id.top_view_container_0)).getChildCount());
        }
        // Two starting layers plus one for each of the seven picks.
        assertEquals(9, layers().size());
        // Backing out of the panels must never have opened a confirm dialog.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            assertFalse(f instanceof ConfirmDialog);
    }

    @Test
    public void zoomAndFitToView() {
        newSketch();
        LayerViewContainer c = activity.findViewById(R.id.container);
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The second pointer gets id 1; the first keeps the default id 0.
        pp[1].id = 1;
        c.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        for (int i = 0; i <= 10; i++) {
            MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            // The fingers start 100 px apart and move 5 px further apart per step, ending at x 50
            // and 250, twice the starting distance.
            pc[0].x = 100 - 5 * i; pc[0].y = 200; pc[1].x = 200 + 5 * i; pc[1].y = 200;
            pc[0].pressure = pc[1].pressure = pc[0].size = pc[1].size = 1;
            // The pointer index in the action's index bits marks pointer 1 as the one going down.
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            // The remaining arguments are two pointers, zero meta and button state, precision 1 on
            // both axes, and zero for device, edge flags, source and flags.
            c.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        touch(c, MotionEvent.ACTION_UP, 250, 200);
        idle();
        assertTrue(c.getScaleFactor() > 1.1f);
        menu(R.id.zoom_out);
        // The first zoom out from the pinched scale must land on 1.05, and the second one on 1.
        assertEquals(1.05f, c.getScaleFactor(), 0.001f);
        menu(R.id.zoom_out);
        assertEquals(1f, c.getScaleFactor(), 0.001f);
    }

    @Test
    public void selectionCutCopyAndDelete() {
        newSketch();
        stroke(20, 100, 300, 100);
        int line = painted(sketchLayer().getBitmap());
        lasso();
        // Copy adds the selection as a new bitmap layer and leaves the sketch's pixel count
        // unchanged.
        click(((View) activity.findViewById(R.id.top_view_container_0)).findViewById(R.id.copy));
        assertEquals(3, layers().size());
        assertTrue(layers().get(2) instanceof BitmapItem);
        assertEquals(line, painted(sketchLayer().getBitmap()));
        // Tapping the sketch row makes it the target of the next selection again.
        click(row(1, R.id.layer_thumbnail));
        lasso();
        click(((View) activity.findViewById(R.id.top_view_container_0)).findViewById(R.id.cut));
        assertEquals(4, layers().size());
        int rest = painted(sketchLayer().getBitmap());
        // Cut removes only the part inside the lasso, so the line's ends outside x 40 to 280
        // remain.
        assertTrue(rest > 0 && rest < line);
        click(row(1, R.id.layer_thumbnail));
        stroke(20, 100, 300, 100);
        lasso();
        click(((View) activity.findViewById(R.id.top_view_container_0)).findViewById(R.id.delete));
        assertEquals(4, layers().size());
        // The redrawn line's outer ends cover the same pixels as the ends left by the cut.
        // Deleting the inside part therefore brings the count back to the earlier remainder
        // without adding a layer.
        assertEquals(rest, painted(sketchLayer().getBitmap()));
    }

    @Test
    public void bucketFill() {
        newSketch();
        // A closed square outline from 100 to 200 on both axes in container coordinates.
        stroke(100, 100, 200, 100, 200, 200, 100, 200, 100, 100);
        int outline = painted(sketchLayer().getBitmap());
        click(R.id.pt_bucket);
        // A one-point tap at the square's centre starts the fill.
        stroke(150, 150, 150, 150);
        panel(R.id.apply);
        int filled = painted(sketchLayer().getBitmap());
        // The fill must add more than 5000 pixels, about half of the 100 by 100 interior.
        assertTrue(filled > outline + 5000);
    }

    @Test
    public void imageFromAPickedFileAndFromTheCamera() throws Exception {
        newSketch();
        menu(R.id.add_image);
        click(inDialog(ImageImportDialog.class, R.id.gallery));
        ShadowActivity sa = Shadows.shadowOf(activity);
        Intent pick = sa.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The picked result is a file URI to a red 100 by 50 PNG, so its centre pixel at (50, 25)
        // is checked.
        sa.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(100, 50, Color.RED))));
        idle();
        assertEquals(Color.RED, ((BitmapItem) layers().get(2)).getBitmap().getPixel(50, 25));
        panel(R.id.apply);
        menu(R.id.add_image);
        click(inDialog(ImageImportDialog.class, R.id.gallery));
        File text = File.createTempFile("note", ".txt");
        Files.write(text.toPath(), "not an image".getBytes());
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        idle();
        // A text file given as the picked image adds no layer and shows the failure toast instead.
        assertEquals(3, layers().size());
        assertEquals(activity.getString(R.string.failed_to_load_image), ShadowToast.getTextOfLatestToast());
        menu(R.id.add_image);
        click(inDialog(ImageImportDialog.class, R.id.camera));
        Intent camera = sa.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        File[] shots = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        // Exactly one file must exist in the app's external pictures folder once the camera intent
        // has started.
        assertEquals(1, shots.length);
        // Stands in for the camera by overwriting that file with a blue 60 by 80 PNG. The result
        // carries no data, so the image is read back from the output file.
        Files.copy(png(60, 80, Color.BLUE).toPath(), shots[0].toPath(), StandardCopyOption.REPLACE_EXISTING);
        sa.receiveResult(camera, Activity.RESULT_OK, null);
        idle();
        assertEquals(4, layers().size());
        assertEquals(Color.BLUE, ((BitmapItem) layers().get(3)).getBitmap().getPixel(30, 40));
    }

    @Test
    public void doneSavesAndTheSketchReopensAndDiscardKeepsIt() throws Exception {
        newSketch();
        stroke(20, 100, 300, 100);
        menu(R.id.add_text);
        text("Hello");
        panel(R.id.apply);
        menu(R.id.add_shape);
        click(inDialog(ShapePickerDialog.class, R.id.oval));
        panel(R.id.apply);
        List<String> saved = kinds();
        click(R.id.done);
        // Done finishes the activity with RESULT_OK.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        long id = fragment().getProject().getId();
        FileTasksThread files = FileTasksThread.getInstance(activity);
        // The project id is read before the wait, and the reopen starts only after the file thread
        // no longer has that sketch pending.
        await(() -> !files.isSketchPending(id));

        open(DrawingActivity.createSketchIntent(RuntimeEnvironment.getApplication(), id));
        // Loading is asynchronous, so the test waits until the reopened activity has any layers.
        await(() -> layers().size() > 0);
        assertEquals(saved, kinds());
        assertEquals("Hello", ((TextLayer) layers().get(2)).getText());
        int line = painted(sketchLayer().getBitmap());
        assertTrue(line > 0);
        click(R.id.add_layer_button);
        activity.onBackPressed();
        idle();
        // The negative answer discards the added layer and still closes the screen.
        press(dialog(ConfirmDialog.class), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());

        open(DrawingActivity.createSketchIntent(RuntimeEnvironment.getApplication(), id));
        await(() -> layers().size() > 0);
        assertEquals(saved, kinds());
        // The discarded change left the saved sketch as it was, down to the line's pixel count.
        assertEquals(line, painted(sketchLayer().getBitmap()));
    }

    @Test
    public void anImageSharedInOpensAsANewSketch() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).setClass(RuntimeEnvironment.getApplication(), DrawingActivity.class)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png(200, 100, Color.GREEN)));
        open(share);
        // The shared image becomes its own layer between the background and a new sketch layer.
        assertEquals(3, layers().size());
        assertTrue(layers().get(1) instanceof BitmapItem);
        assertTrue(layers().get(2) instanceof SketchLayer);

        // The .png name does not make the text an image; decoding fails, the activity finishes and
        // a toast is shown.
        File text = File.createTempFile("note", ".png");
        Files.write(text.toPath(), "not an image".getBytes());
        open(new Intent(share).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(text)));
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.failed_to_load_image), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theLowMemoryDialogMergesItsGroupThroughTheScreen() {
        newSketch();
        stroke(20, 100, 300, 100);
        click(R.id.add_layer_button);
        stroke(20, 200, 300, 200);
        int both = painted(sketchLayer().getBitmap()) + painted(((SketchLayer) layers().get(2)).getBitmap());
        // Shown as runIfMemoryAvailable shows it: the heap check itself would need most of this
        // JVM's heap in use.
        LowMemoryDialog d = LowMemoryDialog.newInstance();
        // Targets the drawing fragment with request code 115, so the dialog's answer reaches that
        // fragment.
        d.setTargetFragment(fragment(), 115);
        d.show(activity.getSupportFragmentManager(), null);
        idle();
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, layers().size());
        assertTrue(painted(sketchLayer().getBitmap()) >= both * 9 / 10);
        // Pressing the positive button also dismisses the dialog.
        assertFalse(d.isAdded());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void theTabletsInlineColourPanelSetsTheBrushColour() {
        newSketch();
        ((TextView) activity.findViewById(R.id.color_edit_text)).setText("00ff00");
        idle();
        assertEquals(Color.GREEN, brushColor());
        View c = activity.findViewById(R.id.container);
        // A 200 px horizontal line through the container's centre.
        stroke(c.getWidth() / 2f - 100, c.getHeight() / 2f, c.getWidth() / 2f + 100, c.getHeight() / 2f);
        assertEquals(Color.GREEN, sketchLayer().getBitmap().getPixel(150, 200));
        // The colour button collapses the colour sheet and brings it back.
        View sheet = activity.findViewById(R.id.bottom_sheet);
        // The sheet starts at zero translation, fully shown.
        assertEquals(0, sheet.getTranslationX(), 0);
        click(R.id.brush_color);
        assertTrue(sheet.getTranslationX() < 0);
        click(R.id.brush_color);
        assertEquals(0, sheet.getTranslationX(), 0);
    }
}
