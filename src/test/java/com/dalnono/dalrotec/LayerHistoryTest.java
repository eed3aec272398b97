/*
 * Checks that layer-stack edits on a LayerView record history actions that undo and redo back to
 * exactly the same stack. Each test starts from a four-item stack: a colour layer, then three
 * sketch layers with 10x10 squares painted at x 0, 10 and 20. Every recorded action goes into one
 * EditHistory. Undo and redo work as the screen's buttons do: pop an action, let its owner apply
 * it, and push the returned action onto the other stack. Snapshots pair each item with its
 * visibility, so reorders, insertions, removals and toggles all show up.
 */
package com.dalnono.dalrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import history.CompositeAction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LayerHistoryTest {
    /**
     * 40 pixels wide fits the three 10-pixel squares at x 0, 10 and 20 side by side.
     */
    private static final int W = 40, H = 30;

    /**
     * One history is shared by the layer manager and, in some tests, by single layers, so every
     * recorded action lands on the same undo stack.
     */
    private final EditHistory history = new EditHistory();
    private LayerView view;
    private LayerManager layers;
    private SketchLayer a, b, c;

    @Before
    public void setUp() {
        view = new LayerView(RuntimeEnvironment.getApplication(), null);
        layers = view.getLayers();
        // Without this listener, layer operations would reach no history and the undo loops would
        // find nothing to pop.
        layers.setHistoryListener(history::addAction);
        // The callbacks are left empty because the tests only inspect the layer list and the
        // history.
        layers.setLayerListener(new LayerManager.LayerListener() {
            @Override
            public void onLayerVisibilityChanged(DrawableItem layer) {
            }

            @Override
            public void onLayerMoved(int fromPosition, int toPosition) {
            }

            @Override
            public void onLayerInserted(DrawableItem insertedLayer, int position, boolean animate) {
            }

            @Override
            public void onLayerRemoved(DrawableItem removedLayer) {
            }
        });
        a = new SketchLayer(W, H);
        b = new SketchLayer(W, H);
        c = new SketchLayer(W, H);
        // Index 0 is the background colour layer, so a, b and c sit at positions 1, 2 and 3.
        view.setLayers(new ArrayList<>(Arrays.asList(new ColorLayer(W, H), a, b, c)));
        // Each square spans x left to left+9 and y 0 to 9. a is red at (5,5), b is green at (15,5)
        // and c is blue at (25,5), and the merge and copy tests probe these pixels.
        paint(a, 0, Color.RED);
        paint(b, 10, Color.GREEN);
        paint(c, 20, Color.BLUE);
    }

    private static void paint(SketchLayer layer, int left, int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        new Canvas(layer.getBitmap()).drawRect(left, 0, left + 10, 10, paint);
    }

    /**
     * The snapshot is [item0, visible0, item1, visible1, ...], so two snapshots differ if any item
     * moves, appears, disappears or changes visibility.
     */
    private List<Object> stack() {
        List<Object> state = new ArrayList<>();
        for (DrawableItem item : layers.getList()) {
            state.add(item);
            state.add(item.isVisible());
        }
        return state;
    }

    /** What DrawingFragment's undo button does. */
    private void undo() {
        EditHistory.HistoryAction action = history.popUndoAction();
        // applyAction returns the action that reverses what it just did, and pushing that onto the
        // redo stack is what lets redo() replay it.
        history.addRedoAction(action.getOwner().applyAction(action));
    }

    private void redo() {
        EditHistory.HistoryAction action = history.popRedoAction();
        history.addUndoAction(action.getOwner().applyAction(action));
    }

    /**
     * The loops run until each stack is empty, so an operation that records several actions still
     * passes. The final undo returns to the setup stack, so the next call in the same test starts
     * from the same state.
     */
    private void assertUndoRedo(Runnable operation) {
        List<Object> before = stack();
        operation.run();
        List<Object> after = stack();
        // This guards against a vacuous pass, since an operation that changed nothing would
        // trivially match after undo.
        assertNotEquals(before, after);
        while (!history.isUndoEmpty()) undo();
        assertEquals(before, stack());
        while (!history.isRedoEmpty()) redo();
        assertEquals(after, stack());
        while (!history.isUndoEmpty()) undo();
    }

    @Test
    public void layerOperationsUndoAndRedoToTheSameStack() {
        assertUndoRedo(() -> view.addLayer(new SketchLayer(W, H), false));
        assertUndoRedo(() -> view.removeLayer(b));
        // Moves the item at position 1 (a) to position 3.
        assertUndoRedo(() -> view.moveLayer(1, 3));
        assertUndoRedo(() -> view.toggleVisibility(c));
        // The merged bitmap must hold b's green at x 15 and c's blue at x 25, so c is drawn
        // together with b into the new layer.
        assertUndoRedo(() -> {
            SketchLayer merged = new SketchLayer(W, H);
            view.mergeDown(c, merged);
            assertEquals(Color.GREEN, merged.getBitmap().getPixel(15, 5));
            assertEquals(Color.BLUE, merged.getBitmap().getPixel(25, 5));
        });
        // All three sketch layers merge into one new layer, and undo must put a, b and c back in
        // order.
        assertUndoRedo(() -> view.mergeLayers(new ArrayList<>(Arrays.asList(a, b, c)), new SketchLayer(W, H)));
    }

    /**
     * A replace-layer edit is built by hand: a selection action on b and the addition of copy tied
     * to it go into one CompositeAction.
     */
    @Test
    public void compositeActionIsUndoneAsOneStep() {
        List<Object> before = stack();
        CompositeAction step = new CompositeAction();
        EditHistory.HistoryAction removal = view.createSelectionAction(b);
        step.add(removal);
        SketchLayer copy = new SketchLayer(W, H);
        step.add(view.addLayerForAction(copy, removal, false));
        copy.copyFrom(b);
        history.addAction(step);
        // copy sits at index 2, b's old slot, so the removal and the addition have both taken
        // effect.
        assertSame(copy, layers.getList().get(2));

        undo();
        // A single undo empties the stack, so the composite counts as one entry.
        assertTrue(history.isUndoEmpty());
        assertEquals(before, stack());
        redo();
        assertSame(copy, layers.getList().get(2));
        // copyFrom ran after copy joined the stack, and redo brings back that same object with b's
        // green pixels.
        assertEquals(Color.GREEN, copy.getBitmap().getPixel(15, 5));
    }

    @Test
    public void backgroundColourIsUndoneAndRedone() {
        ColorLayer background = layers.getColorLayer();
        // The colour layer records through its own listener rather than the manager's, so it has
        // to be wired to the same history.
        background.setHistoryListener(history::addAction);
        background.startEditing();
        background.setColor(Color.RED);
        // The edit is bracketed by startEditing and finishEditing(true). Undo is expected to
        // restore the initial white, and redo to bring back red.
        background.finishEditing(true);
        undo();
        assertEquals(Color.WHITE, background.getColor());
        redo();
        assertEquals(Color.RED, background.getColor());
    }

    @Test
    public void clearedSketchLayerIsRestoredByUndo() {
        a.setHistoryListener(history::addAction);
        // This separate immutable copy keeps the drawn pixels to compare against after undo.
        Bitmap drawn = a.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        a.clearLayer();
        assertEquals(Color.TRANSPARENT, a.getBitmap().getPixel(5, 5));
        undo();
        assertTrue(drawn.sameAs(a.getBitmap()));
    }
}
