/*
 * Drives LowMemoryDialog against a host fragment that supplies the project, records each merge and
 * decides whether memory is still low. The project holds its colour layer plus a small image, two
 * sketch layers and a large image, so the dialog proposes pairs of neighbouring layers to merge,
 * those with the large image first. Each click is followed by an idle of the screen so the dialog
 * has reacted before the check.
 */
package app.lowmemory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Bitmap;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnono.dalrotec.BitmapItem;
import com.dalnono.dalrotec.DrawableItem;
import com.dalnono.dalrotec.R;
import com.dalnono.dalrotec.SketchLayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.dialogs.Project;
import panels.DrawingScreen;

// Shown as DrawingFragment.runIfMemoryAvailable shows it; the host merges as DrawingFragment does.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w500dp-h800dp")
public class LowMemoryDialogTest {

    /**
     * Acts as DrawingFragment does; tests set screen, project and memoryLow directly before
     * showing the dialog.
     */
    public static class Host extends Fragment implements LowMemoryDialog.LayerSource {
        DrawingScreen screen;
        Project project;
        boolean memoryLow;
        final List<List<DrawableItem>> merged = new ArrayList<>();

        @Override
        public Project getProject() {
            return project;
        }

        @Override
        public void mergeLayers(List<DrawableItem> layers) {
            // A copy is stored so later changes to the passed list cannot alter what was recorded.
            merged.add(new ArrayList<>(layers));
            // The merged pixels go into a new SketchLayer the project's size, whose history
            // listener feeds the screen's history as in the app.
            SketchLayer mergeLayer = new SketchLayer(project.getWidth(), project.getHeight());
            mergeLayer.setHistoryListener(screen.history::addAction);
            screen.layerView.mergeLayers(layers, mergeLayer);
        }

        @Override
        public boolean isMemoryLow() {
            return memoryLow;
        }
    }

    private DrawingScreen screen;
    private Host host;
    private LowMemoryDialog dialog;
    private BitmapItem small, large;
    private SketchLayer sketch0, sketch1;

    /**
     * Both items have the layer size; only the bitmap differs, 10 or 100 pixels square, which is
     * what makes one image larger than the other.
     */
    private BitmapItem image(int size) {
        BitmapItem item = new BitmapItem(DrawingScreen.SIZE, DrawingScreen.SIZE);
        item.setBitmap(Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888));
        return item;
    }

    @Before
    public void setUp() {
        screen = new DrawingScreen();
        small = image(10);
        large = image(100);
        sketch0 = new SketchLayer(DrawingScreen.SIZE, DrawingScreen.SIZE);
        sketch1 = new SketchLayer(DrawingScreen.SIZE, DrawingScreen.SIZE);
        Project project = new Project(1);
        project.setSize(DrawingScreen.SIZE, DrawingScreen.SIZE);
        // With the colour layer the project starts with five layers; merging two of them leaves
        // four.
        project.initLayers(small, sketch0, large, sketch1);
        screen.layerView.setLayers(project.getLayers());

        host = new Host();
        host.screen = screen;
        host.project = project;
        screen.activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
        show();
    }

    private void show() {
        dialog = LowMemoryDialog.newInstance();
        dialog.setTargetFragment(host, 115);
        dialog.show(host.getParentFragmentManager(), null);
        screen.idle();
    }

    private void click(int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        screen.idle();
    }

    private int shownLayers() {
        RecyclerView list = dialog.getDialog().findViewById(R.id.recycler_view);
        return list.getAdapter().getItemCount();
    }

    @Test
    public void showsTheLargestGroupFirstSkipsAndMerges() {
        // Groups: sketch0 and the large image, the large image and sketch1, the small image and
        // sketch0; the ones holding the large image come first.
        assertEquals(2, shownLayers());
        // Neutral skips the first group, sketch0 with the large image, so the positive click below
        // merges the second, the large image with sketch1.
        click(DialogInterface.BUTTON_NEUTRAL);
        // Set before merging so the dialog finds memory still low after the merge and stays open.
        host.memoryLow = true;
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(large, sketch1), host.merged.get(0));
        assertEquals(4, host.project.getLayers().size());
        // Still low: the groups are rebuilt from the merged layers and the next one is shown.
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(2, shownLayers());

        host.memoryLow = false;
        // Memory is no longer low, so this second merge closes the dialog and getDialog returns
        // null.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, host.merged.size());
        assertNull(dialog.getDialog());
    }

    @Test
    public void stopAndSkippingPastTheLastGroupCloseWithoutMerging() {
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNull(dialog.getDialog());

        show();
        // Three skips pass all three groups, which closes the dialog without any merge.
        for (int i = 0; i < 3; i++) click(DialogInterface.BUTTON_NEUTRAL);
        assertNull(dialog.getDialog());
        assertEquals(0, host.merged.size());
    }

    @Test
    public void withoutAProjectTheDialogClosesAtOnce() {
        // Closes the dialog opened in setUp before showing a new one without a project.
        click(DialogInterface.BUTTON_NEGATIVE);
        host.project = null;
        show();
        assertNull(dialog.getDialog());
    }
}
