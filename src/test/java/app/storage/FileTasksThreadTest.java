/*
 * Runs the real FileTasksThread worker under Robolectric to check that a saved project loads back
 * layer for layer, that its thumbnail equals the flattened layers, and how queued saves, a blocked
 * folder rename and a broken sketch.xml are handled. Saves run on the worker thread, so tests poll
 * with waitUntil, while load results are collected by idling the main looper during the poll. hold
 * parks the worker on a latch so that requests made after it queue up and run in a known state.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

import com.dalnono.dalrotec.BaseLayer;
import com.dalnono.dalrotec.BitmapItem;
import com.dalnono.dalrotec.BrushLayer;
import com.dalnono.dalrotec.ColorLayer;
import com.dalnono.dalrotec.DrawableItem;
import com.dalnono.dalrotec.LayerView;
import com.dalnono.dalrotec.SketchLayer;
import com.dalnono.dalrotec.TextLayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import app.dialogs.ColorGradient;
import app.dialogs.Project;
import app.shape.CurveLayer;
import app.shape.ResizableShape;
import app.shape.ShapeLayer;

@RunWith(RobolectricTestRunner.class)
public class FileTasksThreadTest {
    private static final int W = 60, H = 40;
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Polls every 5 ms and fails the test after 20 seconds instead of hanging.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /**
     * Single-element arrays let the callback hand its result out of the lambda; the main looper is
     * idled on each poll so a callback posted there can run.
     */
    private static Project load(FileTasksThread tasks, long id) throws InterruptedException {
        Project[] loaded = new Project[1];
        boolean[] done = new boolean[1];
        tasks.requestLoad(id, project -> {
            loaded[0] = project;
            done[0] = true;
        });
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return done[0];
        });
        return loaded[0];
    }

    /**
     * Gives each layer values derived from its index, so a layer loaded into the wrong slot would
     * not match; for i = 2 that is position (5, 6), scale 1.7, rotation 22 and mirrorY true.
     */
    private static void transform(BaseLayer layer, int i) {
        layer.setPosition(3 + i, 4 + i);
        layer.setScale(1.5f + i / 10f);
        layer.setRotation(20f + i);
        layer.setOpacity(0.8f);
        layer.setHue(30 + i);
        layer.setSaturation(70 + i);
        layer.setBrightness(10 + i);
        layer.setContrast(20 + i);
        layer.setTemperature(5 + i);
        layer.setMirrorX(true);
        layer.setMirrorY(i % 2 == 0);
    }

    /**
     * Builds a comparable string from the class name, visibility and the properties the save
     * format must keep; the type checks are not exclusive, so an item gains every part whose type
     * it matches.
     */
    private static String describe(DrawableItem item) {
        StringBuilder s = new StringBuilder(item.getClass().getSimpleName()).append(item.isVisible());
        if (item instanceof ColorLayer) s.append(((ColorLayer) item).getColor());
        if (item instanceof BaseLayer) {
            BaseLayer l = (BaseLayer) item;
            s.append(Arrays.asList(l.getPositionX(), l.getPositionY(), l.getScale(), l.getRotation(),
                    l.getOpacity(), l.getHue(), l.getSaturation(), l.getBrightness(), l.getContrast(),
                    l.getTemperature(), l.isMirrorX(), l.isMirrorY()));
        }
        if (item instanceof BrushLayer) s.append(ColorGradient.serialize(((BrushLayer) item).getBrush()));
        if (item instanceof TextLayer) {
            TextLayer t = (TextLayer) item;
            s.append(t.getText()).append(t.getFontFamily()).append(t.getFontStyle());
        }
        if (item instanceof ShapeLayer) s.append(((ShapeLayer) item).isStroke()).append(((ShapeLayer) item).getStrokeScale());
        if (item instanceof ResizableShape) {
            ResizableShape r = (ResizableShape) item;
            s.append(r.getShapeType()).append(r.getShapeWidth()).append(r.getShapeHeight());
        }
        if (item instanceof CurveLayer) {
            s.append(((CurveLayer) item).getCurveType()).append(Arrays.deepToString(((CurveLayer) item).getPoints()));
        }
        return s.toString();
    }

    @Test
    public void savedProjectLoadsBackWithEveryLayerKind() throws Exception {
        Project project = new Project(1);
        project.setSize(W, H);
        SketchLayer sketch = new SketchLayer(W, H);
        BitmapItem image = new BitmapItem(W, H);
        Bitmap picture = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.MAGENTA);
        picture.setPixel(1, 1, Color.CYAN);
        image.setBitmap(picture);
        TextLayer text = new TextLayer(W, H);
        text.setText("Hi");
        text.setFontFamily("serif");
        text.setFontStyle(Typeface.BOLD);
        ResizableShape shape = new ResizableShape(W, H);
        shape.setShapeType(ResizableShape.TRIANGLE);
        shape.setSize(20, 10);
        shape.setStrokeScale(2f);
        CurveLayer curve = new CurveLayer(W, H);
        curve.setCurve(CurveLayer.CUBIC, 30, 20);
        // The layers follow the project's colour layer, so sketch sits at index 1 and image at 2,
        // as the bitmap checks below assume.
        project.initLayers(sketch, image, text, shape, curve);
        project.getColorLayer().setColor(0xFF336699);
        // Attached as the drawing screen attaches its layers.
        new LayerView(context, null).setLayers(project.getLayers());

        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(sketch.getBitmap()).drawRect(5, 5, 15, 12, red);
        List<DrawableItem> layers = project.getLayers();
        // Starts at 1 to leave the colour layer at index 0 untouched.
        for (int i = 1; i < layers.size(); i++) transform((BaseLayer) layers.get(i), i);
        text.setBrushIndex(Color.GREEN);
        shape.setBrushParams(1, 0, 0, 20, 10, new int[]{Color.RED, Color.BLUE}, new float[]{0, 1});
        curve.setBrushParams(2, 5, 5, 25, 15, new int[]{Color.YELLOW, Color.BLACK}, new float[]{0, 1});
        curve.setStroke(false);

        FileTasksThread tasks = FileTasksThread.getInstance(context);
        tasks.saveSketch(project);
        // The id is read after saving, since a save may give the project a new id, as the later
        // tests expect.
        long id = project.getId();
        waitUntil(() -> !tasks.isSketchPending(id));
        Project loaded = load(tasks, id);

        assertEquals(W, loaded.getWidth());
        assertEquals(H, loaded.getHeight());
        List<DrawableItem> loadedLayers = loaded.getLayers();
        assertEquals(layers.size(), loadedLayers.size());
        for (int i = 0; i < layers.size(); i++) {
            assertEquals(describe(layers.get(i)), describe(loadedLayers.get(i)));
        }
        // sameAs compares pixels, so the red rectangle in the sketch and the cyan pixel in the
        // picture must survive the round trip.
        assertTrue(sketch.getBitmap().sameAs(((SketchLayer) loadedLayers.get(1)).getBitmap()));
        assertTrue(picture.sameAs(((BitmapItem) loadedLayers.get(2)).getBitmap()));

        // The thumbnail must equal the original layers drawn in order at the project size, each
        // between save and restore so one layer's canvas changes do not carry into the next.
        Bitmap flat = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(flat);
        for (DrawableItem item : layers) {
            canvas.save();
            item.draw(canvas);
            canvas.restore();
        }
        Bitmap thumbnail = BitmapFactory.decodeFile(tasks.getFileManager().getThumbnailPath(id));
        assertTrue(flat.sameAs(thumbnail));
    }

    /**
     * A minimal project with one sketch layer, attached to a LayerView as in the first test, which
     * gives two layers with the colour layer.
     */
    private Project sketch(long id) {
        Project project = new Project(id);
        project.setSize(W, H);
        project.initLayers(new SketchLayer(W, H));
        new LayerView(context, null).setLayers(project.getLayers());
        return project;
    }

    /** Holds the worker until the returned latch is counted down, so what follows is queued. */
    public static CountDownLatch hold(FileTasksThread tasks) {
        CountDownLatch gate = new CountDownLatch(1);
        // The blocking task runs on the worker's own looper, so every request made after it waits
        // until countDown; an interrupt surfaces as a RuntimeException on the worker.
        new Handler(tasks.getLooper()).post(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        return gate;
    }

    @Test
    public void savingTheSameProjectAgainBeforeTheFirstSaveRanKeepsTheSketch() throws Exception {
        FileTasksThread tasks = FileTasksThread.getInstance(context);
        Project project = sketch(5);
        // Both saves queue behind the held worker, so the second is requested before the first has
        // run.
        CountDownLatch gate = hold(tasks);
        tasks.saveSketch(project);
        long first = project.getId();
        Thread.sleep(2);
        tasks.saveSketch(project);
        gate.countDown();
        waitUntil(() -> !tasks.isSketchPending(first) && !tasks.isSketchPending(project.getId()));

        Project loaded = load(tasks, project.getId());
        assertEquals(W, loaded.getWidth());
        // Two layers: the colour layer and the single sketch layer.
        assertEquals(2, loaded.getLayers().size());
    }

    @Test
    public void failedMoveOfASavedSketchShowsTheOldOneAgain() throws Exception {
        FileTasksThread tasks = FileTasksThread.getInstance(context);
        Project project = sketch(6);
        tasks.saveSketch(project);
        long old = project.getId();
        waitUntil(() -> !tasks.isSketchPending(old));

        CountDownLatch gate = hold(tasks);
        tasks.saveSketch(project);
        // A file in the new sketch's folder makes the staged folder's rename fail.
        File folder = new File(tasks.getFileManager().getThumbnailPath(project.getId())).getParentFile();
        // mkdirs returning true shows the folder did not exist yet, so the held worker has not
        // written this save before the blocking file appears.
        assertTrue(folder.mkdirs());
        assertTrue(new File(folder, "in_the_way").createNewFile());
        gate.countDown();
        waitUntil(() -> !tasks.isSketchPending(project.getId()));

        // After the failed rename the earlier sketch must still be listed under its old id.
        assertTrue(tasks.getFileManager().listSketches().stream().anyMatch(item -> item.getItemId() == old));
    }

    @Test
    public void brokenSketchXmlLoadsAsNull() throws Exception {
        FileTasksThread tasks = FileTasksThread.getInstance(context);
        // The thumbnail path serves only to find the folder for id 42.
        File folder = new File(tasks.getFileManager().getThumbnailPath(42)).getParentFile();
        // An existing folder is accepted as well as a newly made one.
        assertTrue(folder.mkdirs() || folder.isDirectory());
        // The XML stops inside an attribute, so parsing fails and load must report null instead of
        // throwing.
        try (FileWriter writer = new FileWriter(new File(folder, "sketch.xml"))) {
            writer.write("<sketch width=\"10\" height=\"10\"><background color=");
        }
        assertNull(load(tasks, 42));
    }
}
