/*
 * Tests the gallery and the screens it starts under Robolectric, with sketches written as
 * one-colour thumbnail PNGs under the app's files directory before MainActivity is set up. setUp
 * replaces the process-wide FileTasksThread, startGallery builds the activity, and finishFileTasks
 * drains the file thread before running the main looper. select drives the contextual action mode
 * by long-pressing and tapping cells, and awaitImages polls until Picasso has shown thumbnails.
 * GalleryPermissionTest calls the package-private helpers on its own instance in this order:
 * setUp, saveSketch, startGallery, select, finishFileTasks.
 */
package com.dalnono.dalrotec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ads.AdView;
import banner.BannerView;
import app.dialogs.AppConfig;
import app.dialogs.Project;
import app.storage.FileTasksThread;
import app.storage.FileTasksThreadTest;
import com.dalnono.dalrotec.drawing_ui.DrawingActivity;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    private Context context;
    private ActivityController<MainActivity> controller;
    /**
     * Set by startGallery; GalleryPermissionTest reads it after calling that method.
     */
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The file task thread is a process-wide singleton; each test starts on its own files.
        Field instance = FileTasksThread.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Any thread left by an earlier test is told to quit after its queued work, and the
        // cleared field drops the reference to it.
        if (instance.get(null) != null) ((FileTasksThread) instance.get(null)).quitSafely();
        instance.set(null, null);
        // Picasso's provider is set up by hand before any activity loads thumbnails.
        Robolectric.setupContentProvider(PicassoProvider.class);
        context = RuntimeEnvironment.getApplication();
        AppConfig.setBirthdate("2000-01-01");
    }

    void saveSketch(long id, int color) throws Exception {
        // The id names the directory, and the gallery lists sketches with the newest first. The
        // 8×8 one-colour thumbnail lets a test identify a cell by its first pixel.
        File dir = new File(context.getFilesDir(), "sketches/" + id);
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "thumbnail.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A save that stays pending while the file task thread is held busy (FileTasksThreadTest.hold). */
    private long pendingSave() {
        FileTasksThread files = FileTasksThread.getInstance(context);
        Project project = new Project(0);
        project.setSize(8, 8);
        project.initLayers();
        // While the thread is held, this queued save does not run, so only the directory made
        // below exists, and the gallery lists this id without a thumbnail.
        files.saveSketch(project);
        new File(context.getFilesDir(), "sketches/" + project.getId()).mkdirs(); // its first step
        return project.getId();
    }

    RecyclerView startGallery() {
        // setup() takes the activity through create, start and resume; the controller is kept so
        // that tests can pause and resume it later.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        return main.findViewById(R.id.gallery_items_recycler_view);
    }

    /** Waits until the file task thread has done everything queued so far, then runs the callbacks. */
    void finishFileTasks() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The posted countDown is queued behind every earlier file task, so when it runs they are
        // all done. The 10-second await bounds a stuck thread, and idling the main looper then
        // runs whatever waits there.
        new Handler(FileTasksThread.getInstance(context).getLooper()).post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets Picasso's threads deliver, checking every 500 ms, until the given cells show images. */
    private void awaitImages(RecyclerView recycler, int... positions) throws Exception {
        // Allows up to 100 rounds, each with 500 ms of looper time and a real 20 ms sleep, so
        // Picasso's background threads get wall time to decode while the main looper delivers
        // their results.
        for (int tries = 0; tries < 100; tries++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            boolean shown = true;
            for (int position : positions) {
                // cell re-measures and re-lays out the list each round, so newly bound holders are
                // the ones checked.
                shown &= ((ImageView) cell(recycler, position).findViewById(R.id.image_view)).getDrawable() != null;
            }
            if (shown) return;
            Thread.sleep(20);
        }
        throw new AssertionError("thumbnails not shown");
    }

    private int pixel(RecyclerView recycler, int position) {
        ImageView image = cell(recycler, position).findViewById(R.id.image_view);
        // Thumbnails have one colour each, so pixel (0,0) tells which sketch a cell shows.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
    }

    private View cell(RecyclerView recycler, int position) {
        // Measuring and laying out at a fixed 480×800 makes the RecyclerView create its view
        // holders; without that, findViewHolderForAdapterPosition has nothing to return.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The action mode's menu, held by the menu view of its bar. */
    private static Menu actionModeMenu(View view) {
        // The context bar keeps its items in an ActionMenuView child. Other ViewGroups are
        // searched depth first, the first menu found wins, and null means no action mode is
        // showing.
        if (view instanceof ActionBarContextView) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (((ViewGroup) view).getChildAt(i) instanceof ActionMenuView) {
                    return ((ActionMenuView) ((ViewGroup) view).getChildAt(i)).getMenu();
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Menu menu = actionModeMenu(((ViewGroup) view).getChildAt(i));
                if (menu != null) return menu;
            }
        }
        return null;
    }

    /** Long-presses the first position, taps the others, then picks the action. */
    void select(RecyclerView recycler, int action, int... positions) {
        // The long press starts selection mode, after which plain clicks add more cells. Idling
        // the main looper lets the action's handlers run before select returns.
        cell(recycler, positions[0]).performLongClick();
        for (int i = 1; i < positions.length; i++) cell(recycler, positions[i]).performClick();
        actionModeMenu(main.getWindow().getDecorView()).performIdentifierAction(action, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsSketchesNewestFirstWithThumbnailsAndASpinnerWhileOneIsSaved() throws Exception {
        // This gives three items: two saved sketches and one pending save held behind busy.
        saveSketch(1000, Color.RED);
        saveSketch(3000, Color.BLUE);
        // hold keeps the file thread busy until the returned latch is counted down.
        CountDownLatch busy = FileTasksThreadTest.hold(FileTasksThread.getInstance(context));
        pendingSave();

        RecyclerView recycler = startGallery();
        // Positions 1 and 2 are the saved sketches; position 0, the pending save, has no thumbnail
        // to wait for yet.
        awaitImages(recycler, 1, 2);
        assertEquals(3, recycler.getAdapter().getItemCount());
        // The pending save is listed first with its spinner shown, then 3000 in blue before 1000
        // in red.
        assertEquals(View.VISIBLE, cell(recycler, 0).findViewById(R.id.progress_bar).getVisibility());
        assertEquals(Color.BLUE, pixel(recycler, 1));
        assertEquals(Color.RED, pixel(recycler, 2));

        // Releasing the hold lets the save finish; once its thumbnail appears, the spinner is
        // gone.
        busy.countDown();
        finishFileTasks();
        awaitImages(recycler, 0);
        assertEquals(View.GONE, cell(recycler, 0).findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void aRecreatedViewShowsTheSketchesAgain() throws Exception {
        saveSketch(1000, Color.RED);
        startGallery();
        FragmentManager fm = main.getSupportFragmentManager();
        Fragment gallery = fm.findFragmentById(R.id.fragment_container);
        // Detaching and then attaching destroys the fragment's view and creates a new one while
        // the fragment itself remains, so the new RecyclerView has to be filled again.
        fm.beginTransaction().detach(gallery).commitNow();
        fm.beginTransaction().attach(gallery).commitNow();
        RecyclerView recycler = main.findViewById(R.id.gallery_items_recycler_view);
        assertEquals(1, recycler.getAdapter().getItemCount());
    }

    @Test
    public void leavingThePagerOfAPendingSketchStopsItsChecks() throws Exception {
        CountDownLatch busy = FileTasksThreadTest.hold(FileTasksThread.getInstance(context));
        long id = pendingSave();
        // Starts the pager for the held, unfinished save and takes it straight through to destroy.
        Robolectric.buildActivity(GalleryPagerActivity.class, GalleryPagerActivity.newIntent(context, id))
                .setup().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // An empty main-looper schedule after one second means no repeating check for that sketch
        // was left behind.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        // Frees the file thread so its queued save can still run.
        busy.countDown();
    }

    @Test
    public void addButtonDialogReturnsTheSizeOrRefusesItThenOpensTheDrawingScreen() {
        RecyclerView recycler = startGallery();
        View add = main.findViewById(R.id.add_sketch_button);
        // Robolectric's display is 320 x 470 px; 50 dp (50 px) are kept for the text.
        String[][] inputs = {{"", "100"}, {"0", "100"}, {"631", "100"}, {"200", "300"}};
        String tooBig = main.getString(R.string.message_for_too_big_canvas_size, 630);
        String error = main.getString(R.string.message_for_canvas_size_error);
        String[] toasts = {error, error, tooBig, null};
        // Empty and zero widths give the general error, 631 gives the too-big message naming 630,
        // and 200×300 opens the drawing screen; each round reopens the dialog.
        for (int i = 0; i < inputs.length; i++) {
            add.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // The dialog opens filled with 320×420 every time, the same size the default-size
            // button returns.
            assertEquals("320", ((EditText) dialog.findViewById(R.id.width_edit_text)).getText().toString());
            assertEquals("420", ((EditText) dialog.findViewById(R.id.height_edit_text)).getText().toString());
            ((EditText) dialog.findViewById(R.id.width_edit_text)).setText(inputs[i][0]);
            ((EditText) dialog.findViewById(R.id.height_edit_text)).setText(inputs[i][1]);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // A refused size starts no activity, so the next started intent is null.
            Intent started = shadowOf(main).getNextStartedActivity();
            if (toasts[i] != null) {
                assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
                assertNull(started);
            } else {
                assertEquals(DrawingActivity.class.getName(), started.getComponent().getClassName());
                assertArrayEquals(new int[]{200, 300}, started.getIntArrayExtra("dimension"));
            }
        }
        // The shortcut buttons give the default 320×420 or a square as wide as the screen.
        int[][] buttons = {{R.id.default_size, 320, 420}, {R.id.square, 320, 320}};
        for (int[] button : buttons) {
            add.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowDialog.getLatestDialog().findViewById(button[0]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertArrayEquals(new int[]{button[1], button[2]},
                    shadowOf(main).getNextStartedActivity().getIntArrayExtra("dimension"));
        }
    }

    @Test
    public void thumbnailOpensThePagerAndATapThereOpensTheSketch() throws Exception {
        saveSketch(1000, Color.RED);
        saveSketch(2000, Color.BLUE);
        RecyclerView recycler = startGallery();
        // Position 1 is the older sketch, 1000, because the list puts the newest first.
        cell(recycler, 1).performClick();
        Intent pagerIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(GalleryPagerActivity.class.getName(), pagerIntent.getComponent().getClassName());

        GalleryPagerActivity pager = Robolectric.buildActivity(GalleryPagerActivity.class, pagerIntent).setup().get();
        View page = ((androidx.viewpager.widget.ViewPager) pager.findViewById(R.id.view_pager)).getChildAt(0);
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) pager.findViewById(R.id.view_pager)).getCurrentItem());
        // Fragment 1 is the current page; tapping its image finishes the pager with that sketch's
        // id as its result.
        pager.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.image_view).performClick();
        assertTrue(pager.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pager).getResultCode());
        assertEquals(1000L, shadowOf(pager).getResultIntent().getLongExtra("opened_gallery_item_id", 0));

        // Passing the pager's result back to the gallery makes it open the drawing screen with the
        // same id.
        shadowOf(main).receiveResult(pagerIntent, Activity.RESULT_OK, shadowOf(pager).getResultIntent());
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(DrawingActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1000L, open.getLongExtra("sketch_id_name", 0));
    }

    @Test
    public void selectionDeletesDuplicatesExportsAndShares() throws Exception {
        saveSketch(1000, Color.RED);
        saveSketch(2000, Color.GREEN);
        saveSketch(3000, Color.BLUE);
        RecyclerView recycler = startGallery();

        // Deletes positions 0 and 2, which are sketches 3000 and 1000, and leaves 2000.
        select(recycler, R.id.delete, 0, 2);
        controller.pause().resume(); // the list is reloaded while the confirmation is open
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deletion runs on the file thread; once that thread is drained, both the list and the
        // directories have lost the two sketches.
        finishFileTasks();
        assertEquals(1, recycler.getAdapter().getItemCount());
        assertFalse(new File(context.getFilesDir(), "sketches/3000").exists());
        assertFalse(new File(context.getFilesDir(), "sketches/1000").exists());

        // Duplicating the remaining sketch gives two items and two directories.
        select(recycler, R.id.duplicate, 0);
        finishFileTasks();
        assertEquals(2, recycler.getAdapter().getItemCount());
        assertEquals(2, new File(context.getFilesDir(), "sketches").list().length);

        // Both remaining items are the green sketch, so the exported PNG must start with a green
        // pixel.
        select(recycler, R.id.export, 1);
        finishFileTasks();
        File[] exported = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "DalroTec 1").listFiles();
        assertEquals(1, exported.length);
        for (File png : exported) assertEquals(Color.GREEN, BitmapFactory.decodeFile(png.getPath()).getPixel(0, 0));

        // Sharing two items sends one ACTION_SEND_MULTIPLE intent with one content URI per item
        // under the app's provider authority; opening each URI shows that it resolves.
        select(recycler, R.id.share, 0, 1);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        for (Uri uri : uris) {
            assertEquals(context.getPackageName() + ".com.dalnono.dalrotec.provider", uri.getAuthority());
            context.getContentResolver().openInputStream(uri).close();
        }
    }

    @Test
    public void returnFromASketchAfterThreeHoursOfUseAsksForTheReviewFlow() throws Exception {
        startGallery();
        // Stores one minute short of three hours (10,740,000 ms), then exactly three hours
        // (10,800,000 ms), so only the second return may start the review request.
        long[] spent = {3 * 3600_000L - 60_000, 3 * 3600_000L};
        for (long time : spent) {
            main.findViewById(R.id.add_sketch_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowDialog.getLatestDialog().findViewById(R.id.default_size).performClick();
            Intent drawing = shadowOf(main).getNextStartedActivity();
            // Logs are cleared first, so a request logged in an earlier round is not counted.
            ShadowLog.clear();
            context.getSharedPreferences("rate_us.xml", 0).edit().putLong("spent_time", time).commit();
            shadowOf(main).receiveResult(drawing, Activity.RESULT_OK, null);
            // Play review logs its request on its own thread, then answers that no Play Store is
            // installed here.
            boolean asked = false;
            // Polls up to 50 times, 20 ms apart, for about one second in all.
            for (int tries = 0; tries < 50 && !asked; tries++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
                    asked |= log.msg.contains("requestInAppReview (" + context.getPackageName() + ")");
                }
            }
            // The review must be asked for exactly when the stored time reaches three hours.
            assertEquals(time >= 3 * 3600_000L, asked);
        }
    }

    @Test
    public void bannersSitInTheirContainersAndSavingASketchLogsItsLayerShares() {
        startGallery();
        FrameLayout galleryAds = main.findViewById(R.id.adViewContainer);
        // The gallery's banner container holds an AdView, while the drawing screen's holds a
        // BannerView.
        assertTrue(galleryAds.getChildAt(0) instanceof AdView);
        assertEquals(View.VISIBLE, galleryAds.getChildAt(0).getVisibility());

        main.findViewById(R.id.add_sketch_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.default_size).performClick();
        // The drawing screen is built from the intent that the default-size button started.
        DrawingActivity drawing = Robolectric.buildActivity(DrawingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        FrameLayout drawingAds = drawing.findViewById(R.id.adViewContainer);
        assertTrue(drawingAds.getChildAt(0) instanceof BannerView);

        drawing.findViewById(R.id.done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String finish = null;
        // Keeps the last message logged under the analytics tag, which the done button produced.
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("FirebaseAnalytics")) finish = log.msg;
        assertTrue(finish, finish.startsWith("drawing_finish "));
        // The background layer is not counted: one sketch layer makes the whole drawing.
        for (String share : new String[]{"Drawing=1.0", "Text=0.0", "Shape=0.0", "Image=0.0", "Save_drawing=Yes"})
            assertTrue(finish, finish.contains(share));
        // Done also finishes the drawing screen.
        assertTrue(drawing.isFinishing());
    }
}
