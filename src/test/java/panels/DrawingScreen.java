/*
 * Builds the drawing screen for Robolectric tests. It sets up a FragmentActivity, inflates
 * fragment_drawing as its content, looks up the views the tests reach and connects a DrawingEngine
 * and listeners to the LayerView. Layers go in through add, which first hooks each layer to the
 * shared EditHistory. The touch and drag methods then turn canvas coordinates into MotionEvents
 * and dispatch them to the container. Main-looper work runs only when idle is called.
 */
package panels;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.dalnono.dalrotec.DrawableItem;
import com.dalnono.dalrotec.EditHistory;
import com.dalnono.dalrotec.LayerManager;
import com.dalnono.dalrotec.LayerView;
import com.dalnono.dalrotec.LayerViewContainer;
import com.dalnono.dalrotec.R;
import com.dalnono.dalrotec.drawingtools.DrawingEngine;
import com.dalnono.dalrotec.views.PixelSelectorView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * fragment_drawing wired as DrawingFragment wires it: added layers select themselves and record
 * into one history; touches enter through the LayerViewContainer. Used with w500dp-h800dp.
 */
public class DrawingScreen {
    /**
     * Width and height in canvas pixels of both the engine and the container's sketch; the tests
     * build their layers at this same size.
     */
    public static final int SIZE = 300;

    public final FragmentActivity activity;
    public final LayerViewContainer container;
    public final LayerView layerView;
    public final ViewGroup top0;
    public final ViewGroup top1;
    public final PixelSelectorView pixelSelector;
    public final DrawingEngine engine;
    public final EditHistory history = new EditHistory();
    /**
     * Taken once at construction, so every event built by touch carries the same down time.
     */
    private final long downTime = SystemClock.uptimeMillis();

    public DrawingScreen() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        // The theme is set before setup runs the activity's creation, so the AppCompat widgets in
        // the layout inflate under an AppCompat theme.
        controller.get().setTheme(R.style.Theme_AppCompat_Light);
        activity = controller.setup().get();
        View root = LayoutInflater.from(activity).inflate(R.layout.fragment_drawing, null);
        activity.setContentView(root);
        container = root.findViewById(R.id.container);
        layerView = root.findViewById(R.id.layers_view);
        top0 = root.findViewById(R.id.top_view_container_0);
        top1 = root.findViewById(R.id.top_view_container_1);
        pixelSelector = root.findViewById(R.id.location_selector);

        engine = new DrawingEngine(activity, SIZE, SIZE);
        layerView.setDrawingFacade(engine);
        layerView.setLayerViewListener(new LayerView.LayerViewListener() {
            @Override
            public boolean canBlockTouch() {
                return false;
            }

            @Override
            public void onHiddenLayerTouched() {
            }
        });
        LayerManager layers = layerView.getLayers();
        // The manager and each layer passed to add report to this same EditHistory through
        // addAction.
        layers.setHistoryListener(history::addAction);
        layers.setLayerListener(new LayerManager.LayerListener() {
            @Override
            public void onLayerVisibilityChanged(DrawableItem layer) {
            }

            @Override
            public void onLayerMoved(int from, int to) {
            }

            @Override
            public void onLayerInserted(DrawableItem layer, int position, boolean animate) {
                // Each inserted layer is marked selected and made the manager's selection, so the
                // layer added most recently is the selected one.
                layer.setSelected(true);
                layers.setSelected(layer);
            }

            @Override
            public void onLayerRemoved(DrawableItem layer) {
            }
        });
        container.setOnTouchStartListener(() -> { });
        container.setSketchSize(SIZE, SIZE);
        // Runs the main-looper tasks posted while the activity and views were set up, so that work
        // is done before a test starts.
        idle();
    }

    public <T extends DrawableItem> T add(T layer) {
        layer.setHistoryListener(history::addAction);
        layerView.addLayer(layer, true);
        return layer;
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * One event with a pointer at each (x, y) pair, given in canvas pixels.
     */
    public void touch(int action, float... xy) {
        // Each pointer takes an x and a y value, so an odd last value is dropped; pointer ids run
        // 0, 1, … in the order of the pairs.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        // Canvas points are shifted by the container's translation: with a translation of (10,
        // 20), the canvas point (100, 120) is sent as (110, 140).
        float[] translation = container.getTranslation();
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i] + translation[0];
            coords[i].y = xy[2 * i + 1] + translation[1];
        }
        // After the coordinates come zero meta and button state, an x and y precision of 1, and
        // zero device id, edge flags, source and flags.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count,
                properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        container.dispatchTouchEvent(event);
        // The event is recycled right after dispatch, so no listener may keep a reference to it.
        event.recycle();
        // Advances the Robolectric clock by 20 ms, so each later event has a greater event time.
        SystemClock.sleep(20);
    }

    /**
     * One pointer goes down, moves to the midpoint, moves to the end and lifts there; for example,
     * drag(0, 0, 100, 50) passes through (50, 25).
     */
    public void drag(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        touch(MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
        touch(MotionEvent.ACTION_MOVE, x1, y1);
        touch(MotionEvent.ACTION_UP, x1, y1);
    }
}
