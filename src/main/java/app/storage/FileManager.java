/*
 * Stores sketches as numbered folders under the app's files directory: sketches/<id> for saved
 * ones, temp_sketches/<id>, and temp_room/<id> as a staging area. Layer PNGs and sketch.xml are
 * written into the staging area before a rename moves the folder into place. XML goes through
 * SketchXmlCodec and bitmaps are compressed to PNG. Removal never deletes directly: a folder is
 * renamed into a fresh trash/<uuid> folder, and once trash holds more than five entries a
 * background thread deletes them all. A to_be_removed marker file inside sketches/<id> hides that
 * sketch from listSketches until the marker is deleted.
 */
package app.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalnono.dalrotec.DrawableItem;
import com.dalnono.dalrotec.GalleryItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import app.dialogs.ImageLayer;
import app.dialogs.Project;

import export.ExportFile;
import export.ExportFiles;
import export.ExportUtils;

import kotlin.Unit;

public class FileManager {

    private final String sketchesPath;
    private final String tempSketchesPath;
    private final String rootPath;
    private final String trashPath;
    private SketchXmlCodec xmlSerializer;
    /**
     * True while a cleanup thread is deleting trash contents, so a second call to
     * cleanUpTrashFolder does not start another thread.
     */
    private AtomicBoolean trashCleaning = new AtomicBoolean(false);

    /**
     * Every path field ends in a slash so ids and file names can be appended by plain
     * concatenation, e.g. sketches/ + 42 gives sketches/42. The mkdirs results are not checked,
     * and folders that already exist are left as they are.
     */
    FileManager(Context context) {
        this.xmlSerializer = new SketchXmlCodec(this);

        this.rootPath = context.getFilesDir().getPath() + "/";

        this.sketchesPath = rootPath + "sketches/";
        new File(sketchesPath).mkdirs();

        this.tempSketchesPath = rootPath + "temp_sketches/";
        new File(tempSketchesPath).mkdirs();

        trashPath = rootPath + "trash/";
        new File(trashPath).mkdirs();

        new File(rootPath + "temp_room/").mkdirs();
    }

    /**
     * Creates the file if needed; the FileOutputStream then truncates it and the bitmap is written
     * as PNG. PNG is lossless, so the quality argument has no effect. The parent folder must
     * already exist, otherwise createNewFile throws IOException.
     */
    private void saveBitmap(String path, Bitmap bitmap) throws Exception {
        FileOutputStream out;

        File file = new File(path);

        if (!file.exists() && !file.createNewFile()) {
            throw new Exception("Not able to create " + file.getPath());
        }

        out = new FileOutputStream(path);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

        out.flush();
        out.close();
    }

    /**
     * The flag lets one deletion thread run at a time. Calls made while it runs return at once,
     * and entries moved to trash in the meantime are left for a later call. Deletion runs on its
     * own thread, so the caller does not wait for it.
     */
    private void cleanUpTrashFolder() {
        Log.d("FileManager", "cleanUpTrashFolder()");
        if(trashCleaning.get()) return;

        trashCleaning.set(true);

        new Thread() {

            @Override
            public void run() {
                File trash = new File(trashPath);

                // Deletes each entry of trash/, which moveToTrash fills with one uuid-named entry
                // per removal.
                for(File folder : trash.listFiles()) {
                    deleteRecursively(folder);
                }

                trashCleaning.set(false);
            }
        }.start();
    }

    /**
     * Copies a single file or a whole tree, creating destination folders as needed and overwriting
     * destination files that already exist. For a source sketches/5 holding layers/a.png, it
     * creates dest/layers and then copies a.png into it, reading up to 1024 bytes at a time.
     */
    private void copyDirectoryContent(File source, File destination) throws IOException {
        if (source.isDirectory()) {
            if (!destination.exists()) {
                if (!destination.mkdirs()) {
                    throw new IOException("Cannot create dir " + destination.getAbsolutePath());
                }
            }

            String[] children = source.list();

            for (String child : children) {
                copyDirectoryContent(new File(source, child), new File(destination, child));
            }

        } else {
            File parent = destination.getParentFile();

            if (parent != null && !parent.exists()) {
                if (!parent.mkdirs()) {
                    throw new IOException("Cannot create dir " + parent.getAbsolutePath());
                }
            }

            Log.d("FileManager", "copyDirectoryContent: copy " + source.getPath() + " " + destination.getPath());

            InputStream in = new FileInputStream(source);
            OutputStream out = new FileOutputStream(destination);

            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }

            in.close();
            out.close();
        }
    }

    /**
     * Children are deleted before their folder because File.delete fails on a non-empty directory.
     * Failed deletes are ignored.
     */
    private void deleteRecursively(File target) {
        if (target.isDirectory())
            for (File child : target.listFiles()) {
                deleteRecursively(child);
            }

        target.delete();
    }

    private String getSketchPath(long sketchId) {
        return sketchesPath + sketchId;
    }

    private String getTempSketchPath(long sketchId) {
        return tempSketchesPath + sketchId;
    }

    /**
     * No-op completion callback for ExportFile.publish. It returns Unit.INSTANCE because the
     * Kotlin function type it is passed as expects a Unit result.
     */
    private static Unit onExportPublished() {
        return Unit.INSTANCE;
    }

    /**
     * Returns a raw List holding Long ids, newest (largest) first. Folder names that are not
     * numbers are reported to Crashlytics and skipped, e.g. names 12, 7 and x give [12, 7]. A
     * missing or unreadable folder gives an empty list.
     */
    private List listSketchIdsSorted() {
        File file = new File(sketchesPath + "/");
        String[] listFiles = file.list();

        if (listFiles == null) return new ArrayList(0);

        List<Long> sketchIds = new ArrayList<>(listFiles.length);

        for (String listFile : listFiles) {
            try {
                sketchIds.add(Long.parseLong(listFile));
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        // newest sketch first
        Collections.sort(sketchIds, new Comparator<Long>() {
            @Override
            public int compare(Long o1, Long o2) {
                return o2.compareTo(o1);
            }
        });

        return sketchIds;
    }

    /**
     * Moving is a rename into trash/<random uuid>, so removing the same id twice never collides in
     * trash. A missing source is ignored. The count is taken after the move, so the sixth entry in
     * trash triggers cleanUpTrashFolder.
     */
    private void moveToTrash(File file) {
        Log.d("FileManager", "moveToTrash: " + file.getPath());
        if(!file.exists()) return;

        File trashFile = new File(trashPath + UUID.randomUUID() + "/");
        trashFile.mkdirs();

        file.renameTo(trashFile);

        if(new File(trashPath).list().length > 5) {
            cleanUpTrashFolder();
        }
    }

    void removeSketch(long sketchId) {
        Log.d("FileManager", "removeSketch: " + sketchId);
        moveToTrash(new File(getSketchPath(sketchId)));
    }

    /**
     * temp_room/<id> is the staging folder that storeSketchXml and saveLayer write into.
     */
    void removeTempRoomSketch(long sketchId) {
        Log.d("FileManager", "removeTempRoomSketch: " + sketchId);

        moveToTrash(new File(rootPath + "temp_room/" + sketchId + "/"));
    }

    void removeTempSketch(long sketchId) {
        Log.d("FileManager", "removeTempSketch: " + sketchId);

        moveToTrash(new File(getTempSketchPath(sketchId)));
    }

    /**
     * Deleting the marker makes listSketches show the sketch again; a missing marker is not an
     * error.
     */
    void removeToBeRemovedMark(long sketchId) {
        File sketchTBRFile = new File(sketchesPath + sketchId + "/to_be_removed");
        sketchTBRFile.delete();
    }

    boolean sketchExists(long sketchId) {
        return new File(sketchesPath + sketchId + "/").exists();
    }

    /**
     * The layer is staged under temp_room/<id>/layers/ by its name. createTempLayersFolder must
     * have run for this id, since saveBitmap does not create folders.
     */
    void saveLayer(long sketchId, ImageLayer layer) throws Exception {
        saveBitmap(rootPath + "temp_room/" + sketchId + "/layers/" + layer.getName(), layer.getBitmap());
    }

    /**
     * Flattens the visible layers, in list order, onto a canvas the size of the project.
     * setDisplayScale(1.f) stays set on every layer, including hidden ones. The thumbnail is written
     * straight into sketches/<id>, not the staging area.
     */
    void storeThumbnail(Project project) throws Exception {
        Bitmap bgBitmap = Bitmap.createBitmap(project.getWidth(), project.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas bgCanvas = new Canvas(bgBitmap);
        DrawableItem item;

        for (int n = 0, s = project.getLayers().size(); n < s; ++n) {
            item = project.getLayer(n);
            item.setDisplayScale(1.f);

            if (item.isVisible()) {
                // save and restore keep any transform or clip a layer applies in draw from
                // carrying over to the next layer.
                bgCanvas.save();
                item.draw(bgCanvas);
                bgCanvas.restore();
            }
        }

        saveBitmap(getSketchPath(project.getId()) + "/thumbnail.png", bgBitmap);
    }

    /**
     * Writes into the staging folder temp_room/<id>, which must already exist
     * (createTempLayersFolder makes it). An existing sketch.xml is truncated by the
     * FileOutputStream.
     */
    void storeSketchXml(Project project) throws Exception {
        File xmlFile = new File(rootPath + "temp_room/" + project.getId() + "/sketch.xml");

        if (!xmlFile.exists() && !xmlFile.createNewFile()) {
            throw new Exception("Was not able to create " + xmlFile.getPath());
        }

        xmlSerializer.writeSketch(project, new FileOutputStream(xmlFile.getPath()));
    }

    /**
     * Returns false when temp_room is missing or empty. Otherwise the whole folder is moved to
     * trash and recreated empty. Callers get an empty staging area either way, and a true result
     * tells them leftovers were found.
     */
    boolean cleanUpTempRoom() {
        File tempRoom = new File(rootPath + "temp_room/");
        if(tempRoom.list() == null || tempRoom.list().length == 0) return false;

        moveToTrash(tempRoom);

        new File(rootPath + "temp_room/").mkdirs();

        return true;
    }

    void createSketchFolder(long sketchId) {
        new File(sketchesPath + sketchId + "/").mkdirs();
    }

    void createTempLayersFolder(long sketchId) {
        // mkdirs also creates temp_room/<id> itself, which storeSketchXml relies on; File
        // collapses the extra slash after rootPath.
        new File(rootPath + "/temp_room/" + sketchId + "/layers/").mkdirs();
    }

    /**
     * Does nothing when the sketch folder is absent. createNewFile returns false rather than
     * failing when the marker already exists.
     */
    void markToBeRemoved(long sketchId) throws IOException {
        if(!new File(sketchesPath + sketchId + "/").exists()) return;

        File sketchTBRFile = new File(sketchesPath + sketchId + "/to_be_removed");
        sketchTBRFile.createNewFile();
    }

    /**
     * Deletes the marker in every sketch folder, so every hidden sketch becomes visible in
     * listSketches again. A marker that cannot be deleted throws RuntimeException and stops the
     * loop, leaving later markers in place.
     */
    void removeMarkedFiles() {
        String[] sketchIds = new File(sketchesPath).list();

        for(String sketchId : sketchIds) {
            File sketchTBRFile = new File(sketchesPath + sketchId + "/to_be_removed");

            if(sketchTBRFile.isFile() && sketchTBRFile.exists()) {
                if(!sketchTBRFile.delete()) {
                    throw new RuntimeException("ToBeRemoved file could not be removed");
                }
            }
        }
    }

    /**
     * Each copy gets the current time in milliseconds as its new id, or the next free id after it.
     */
    void duplicateSketches(long[] sketchIds) throws IOException {
        Project project;

        for(long sketchId : sketchIds) {
            long newId = System.currentTimeMillis();
            while (sketchExists(newId)) newId++;
            // The Project is only used to hold the new id.
            project = new Project(newId);

            File sketchSrc = new File(getSketchPath(sketchId) + "/");
            File sketchDest = new File(getSketchPath(project.getId()) + "/");
            copyDirectoryContent(sketchSrc, sketchDest);
        }
    }

    /**
     * Exports the thumbnail PNG, named by the current time, or a later millisecond than the last
     * one named. On failure the partly written destination is deleted and the error is reported.
     */
    void exportSketches(long[] sketchIds) {
        long name = 0;
        for (long sketchId : sketchIds) {
            // Example: two ids exported within millisecond 9000 get the names 9000 and max(9000,
            // 9001) = 9001, so no two files share a name.
            name = Math.max(System.currentTimeMillis(), name + 1);
            ExportFile dest = ExportFiles.INSTANCE.create("DalroTec 1/", name + ".png");

            // The exported image is the stored thumbnail, not the individual layers.
            if (ExportUtils.copyFile(getThumbnailPath(sketchId), dest)) {
                dest.publish(FileManager::onExportPublished);
            } else {
                dest.delete();
                FirebaseCrashlytics.getInstance().recordException(new Exception("Error while trying to export a drawing image"));
            }
        }
    }

    public GalleryItem getThumbnailItem(long sketchId) {
        return new GalleryItem(sketchId, getSketchPath(sketchId) + "/thumbnail.png");
    }

    /**
     * Ids come newest first from listSketchIdsSorted. Sketches carrying a to_be_removed marker are
     * skipped, so a sketch that saveSketch is replacing disappears from the list.
     */
    public List<GalleryItem> listSketches() {
        List<GalleryItem> items = new ArrayList<>();

        for (long sketchId : (List<Long>) listSketchIdsSorted()) {
            if(new File(sketchesPath + sketchId + "/to_be_removed").exists()) continue;

            items.add(new GalleryItem(sketchId, getThumbnailPath(sketchId)));
        }

        return items;
    }

    public String getThumbnailPath(long sketchId) {
        return getSketchPath(sketchId) + "/thumbnail.png";
    }

    /**
     * Picks the temp sketch folder with the largest numeric name, e.g. 100 and 250 give 250, and
     * reads its sketch.xml with the temp flag set. Returns null when there are no temp sketches or
     * loading fails.
     */
    Project loadLastTempSketch() {
        File file = new File(tempSketchesPath);
        String[] sketchDirPaths = file.list();

        if (sketchDirPaths.length == 0) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("There is no any temp-sketch"));

            return null;
        }

        long sketchId = 0;
        for (String path : sketchDirPaths) {
            long pathNumber = Long.parseLong(path);

            if (pathNumber > sketchId) {
                sketchId = pathNumber;
            }
        }

        Project project = new Project(sketchId);

        file = new File(getTempSketchPath(project.getId()) + "/");

        try {
            xmlSerializer.readSketch(project, new FileInputStream(file.getPath() + "/sketch.xml"), true);

            return project;
        } catch (Exception e) {
            // Because the broken folder goes to trash, the next call picks the next largest id.
            Log.e("FileManager", "Error while loading temp sketch", e);

            // the temp sketch could not be loaded, so it is removed
            removeTempSketch(project.getId());
            FirebaseCrashlytics.getInstance().log("Failed to load a temp sketch :( and removes it");
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return null;
    }

    /**
     * Decodes a layer PNG from temp_sketches/<id>/layers when isTemp is set, and from
     * sketches/<id>/layers otherwise. inMutable gives a bitmap that can be drawn on. BitmapFactory
     * returns null when the file is missing or cannot be decoded.
     */
    Bitmap loadLayerBitmap(Project project, String fileName, boolean isTemp) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;

        if (isTemp) {
            return BitmapFactory.decodeFile(getTempSketchPath(project.getId()) + "/layers/" + fileName, options);
        }

        return BitmapFactory.decodeFile(getSketchPath(project.getId()) + "/layers/" + fileName, options);
    }

    /**
     * Reads sketches/<id>/sketch.xml into a new Project. Any failure is logged and reported, and
     * null is returned instead of a partly filled project.
     */
    Project loadSketch(long sketchId) {
        Log.d("FileManager", "loadSketch: " + sketchId);

        Project project = new Project(sketchId);

        try {
            xmlSerializer.readSketch(project, new FileInputStream(getSketchPath(sketchId) + "/sketch.xml"), false);

            return project;
        } catch (Exception e) {
            Log.e("FileManager", "Error ", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return null;
    }

    /**
     * Both paths are relative to the files root, e.g. temp_room/5/ to sketches/5/. The boolean
     * from File.renameTo is the only sign of failure.
     */
    boolean renamePath(String oldPath, String newPath) {
        return new File(rootPath + oldPath).renameTo(new File(rootPath + newPath));
    }

}
