/*
 * Runs all sketch file work from FileManager on one background looper thread, one message at a
 * time in the order requested. Public request methods queue messages on workerHandler; TaskHandler
 * dispatches on msg.what, and results and listener calls go back through mainHandler to the thread
 * that created the instance. Saving is a chain of messages: a new time-based id, staging in
 * temp_room/<new id>, a rename into sketches/<new id>, the thumbnail, then removal of the old
 * copy. Concurrent maps and sets link new ids to old ones, and a failed step deletes the old
 * sketch's to_be_removed marker so it is listed again.
 */
package app.storage;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

import app.dialogs.ImageLayer;
import app.dialogs.Project;

public class FileTasksThread extends HandlerThread {

    /**
     * Values for Message.what, dispatched in TaskHandler.handleMessage; the thumbnail step is 0.
     */
    public static final int MESSAGE_STORE_BITMAP_LAYER = 1;
    public static final int MESSAGE_STORE_TEMP_BITMAP_LAYER = 2;
    public static final int MESSAGE_STORE_XML_FILE = 3;
    public static final int MESSAGE_STORE_TEMP_XML_FILE = 4;
    public static final int MESSAGE_STORE_THUMBNAIL = 0;
    public static final int MESSAGE_REMOVE_AND_MOVE_TEMP_SKETCH = 5;
    public static final int MESSAGE_REMOVE_AND_MOVE_SKETCH = 6;
    public static final int MESSAGE_LOAD_SKETCH = 7;
    public static final int MESSAGE_LOAD_LAST_TEMP_SKETCH = 8;
    public static final int MESSAGE_REMOVE_SKETCH = 9;
    public static final int MESSAGE_EXPORT_SKETCH = 10;
    public static final int MESSAGE_DUPLICATE_SKETCH = 11;
    public static final int MESSAGE_NOTIFY_ME = 12;
    public static final int MESSAGE_REMOVE_SKETCH_FILES_FROM_TEMP_ROOM = 13;
    public static final int MESSAGE_CLEAN_UP_TEMP_ROOM = 14;
    public static final int MESSAGE_CREATE_SKETCH_FOLDERS = 15;
    public static final int MESSAGE_CREATE_TEMP_SKETCH_FOLDERS = 16;
    public static final int MESSAGE_CREATE_TO_BE_REMOVED_FILE = 17;
    public static final int MESSAGE_CLEAN_TRASH_FOLDER = 18;
    /**
     * The shared instance, created lazily by getInstance.
     */
    private static FileTasksThread instance;
    private FileManager fileManager;
    private Handler workerHandler;
    /**
     * Maps a sketch id to the LoadCallback waiting for it. requestLoad puts the entry, and the
     * main-thread post after loading removes it.
     */
    private Map pendingLoads = new ConcurrentHashMap();
    /**
     * Maps the new id given by saveSketch to the id the project had before. The entry is kept
     * until the move step or a failing store step removes it.
     */
    private Map tempSketchIds = new ConcurrentHashMap();
    /**
     * Holds new ids from saveSketch from the moment they are queued until the thumbnail step has
     * run.
     */
    private Set sketchIdsInProgress = new ConcurrentSkipListSet();
    /**
     * Holds old ids whose replacement save has not finished. An id is removed after the move step
     * or on a failing store step.
     */
    private Set pendingTempIds = new ConcurrentSkipListSet();
    /**
     * Ids are removed here once a temp sketch has been moved from temp_room to temp_sketches.
     */
    private Set tempRemovalIds = new ConcurrentSkipListSet();
    /**
     * Plain list that is read on the main thread when listener callbacks are posted.
     */
    private List listeners = new ArrayList();
    /**
     * The no-argument Handler binds to the Looper of the thread running the constructor.
     * getInstance must therefore first be called on a thread with a Looper, and all callbacks run
     * there.
     */
    private Handler mainHandler = new Handler();

    private FileTasksThread(Context context) {
        super("FileTasksHandler");

        this.fileManager = new FileManager(context);

        // The thread must be started before getLooper, which waits until the looper exists.
        start();

        FirebaseCrashlytics.getInstance().log("Looper: " + getLooper());

        this.workerHandler = new TaskHandler(getLooper());

        // Posted rather than sent directly, so the marker-clearing message is queued only after
        // the calling thread finishes its current work.
        mainHandler.post(this::requestTrashCleanup);
    }

    /**
     * Creates the instance on the first call; later calls return it and ignore their context.
     */
    public static FileTasksThread getInstance(Context context) {
        if(instance == null) {
            instance = new FileTasksThread(context);
        }

        return instance;
    }

    /**
     * MESSAGE_CLEAN_TRASH_FOLDER is handled by removeMarkedFiles, which deletes the to_be_removed
     * markers in sketches/.
     */
    private void requestTrashCleanup() {
        workerHandler.obtainMessage(MESSAGE_CLEAN_TRASH_FOLDER).sendToTarget();
    }

    /**
     * Queues one store message per ImageLayer, with the layer index in arg1 and the project in
     * obj, then the XML message. All layer bitmaps are therefore written before sketch.xml. Index
     * 0 is skipped; only layers from index 1 on are stored as bitmaps.
     */
    private void sendSketchSaveMessages(Project project, int xmlMessage, int bitmapLayerMessage) {
        List items = project.getLayers();
        int layersCount = items.size();

        for (int n = 1; n < layersCount; ++n) {
            if (items.get(n) instanceof ImageLayer) {
                workerHandler.obtainMessage(bitmapLayerMessage, n, 0, project).sendToTarget();
            }
        }

        workerHandler.obtainMessage(xmlMessage, project).sendToTarget();
    }

    public void addListener(SketchTaskListener taskListener) {
        listeners.add(taskListener);
    }

    /**
     * Takes the new id assigned by saveSketch, not the one the project had before saving.
     */
    public boolean isSketchPending(long id) {
        return sketchIdsInProgress.contains(id);
    }

    public void requestDuplicate(long[] ids) {
        workerHandler.obtainMessage(MESSAGE_DUPLICATE_SKETCH, ids).sendToTarget();
    }

    public void requestExport(long[] ids) {
        workerHandler.obtainMessage(MESSAGE_EXPORT_SKETCH, ids).sendToTarget();
    }

    public FileManager getFileManager() {
        return fileManager;
    }

    /**
     * A second request for the same id before the first result is delivered replaces the callback.
     * The first result then goes to the new callback, the second finds none, and the first
     * callback is never called.
     */
    public void requestLoad(long id, LoadCallback loadCallback) {
        pendingLoads.put(id, loadCallback);

        workerHandler.obtainMessage(MESSAGE_LOAD_SKETCH, id).sendToTarget();
    }

    public void removeListener(SketchTaskListener taskListener) {
        listeners.remove(taskListener);
    }

    public void requestRemove(long projectId) {
        workerHandler.obtainMessage(MESSAGE_REMOVE_SKETCH, projectId).sendToTarget();
    }

    /**
     * Runs directly on the calling thread, not through the queue, so it is not ordered with work
     * already queued.
     */
    public void removeTempFiles(long tempSketchId) {
        fileManager.removeTempSketch(tempSketchId);
    }

    public void saveSketch(Project project) {
        // Queued first, so leftovers in temp_room are trashed before this save stages files there.
        workerHandler.obtainMessage(MESSAGE_CLEAN_UP_TEMP_ROOM).sendToTarget();

        long tempSketchId = project.getId();

        pendingTempIds.add(tempSketchId);
        // Changes the caller's Project. The queued messages hold a copy with the new id, so a
        // later save of the same Project, which gives it another id, does not move their work.
        Project saved = new Project(System.currentTimeMillis());
        saved.setSize(project.getWidth(), project.getHeight());
        saved.setLayers(project.getLayers());
        project.setId(saved.getId());
        project = saved;
        // Example: a project with id 1000 saved at clock 2000 becomes id 2000. tempSketchIds then
        // maps 2000 to 1000, pendingTempIds holds 1000, and sketchIdsInProgress holds 2000 until
        // the thumbnail step.
        sketchIdsInProgress.add(project.getId());
        tempSketchIds.put(project.getId(), tempSketchId);

        // Checked now, on the calling thread. A saved sketch under the old id gets a to_be_removed
        // marker so the list hides it while the new copy is written. It is trashed after a
        // successful move, or unmarked on failure.
        if(fileManager.sketchExists(tempSketchId)) {
            workerHandler.obtainMessage(MESSAGE_CREATE_TO_BE_REMOVED_FILE, tempSketchId).sendToTarget();
        }

        workerHandler.obtainMessage(MESSAGE_CREATE_SKETCH_FOLDERS, project.getId()).sendToTarget();

        sendSketchSaveMessages(project, MESSAGE_STORE_XML_FILE, MESSAGE_STORE_BITMAP_LAYER);

        // The move runs after every layer and the XML have been staged. The thumbnail is written
        // afterwards, straight into sketches/<new id>.
        workerHandler.obtainMessage(MESSAGE_REMOVE_AND_MOVE_SKETCH, project).sendToTarget();
        workerHandler.obtainMessage(MESSAGE_STORE_THUMBNAIL, project).sendToTarget();
    }

    /**
     * Called on the main handler's thread; the project is null when loading failed.
     */
    public interface LoadCallback {
        void onLoaded(Project project);
    }

    /**
     * onChanged follows folder creation and the marker step; onDuplicated follows every duplicate
     * request, including a failed one.
     */
    public interface SketchTaskListener {
        void onDuplicated();

        void onChanged();
    }

    /**
     * Runs on the worker looper, so cases never overlap and run in queue order.
     */
    private class TaskHandler extends Handler {

        TaskHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Project project;

            switch (msg.what) {
                case MESSAGE_CREATE_SKETCH_FOLDERS:
                    Log.d("FileTasksHandler", "handleMessage: MESSAGE_CREATE_SKETCH_FOLDERS");

                    // msg.obj holds a boxed Long; the cast unboxes it.
                    long sketchId = (long) msg.obj;
                    // Both folders exist before the layer and XML messages queued behind this one
                    // write into temp_room/<id>.
                    fileManager.createTempLayersFolder(sketchId);
                    fileManager.createSketchFolder(sketchId);

                    // Listeners hear on the main thread about the new, still empty sketch folder.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (SketchTaskListener taskListener : (List<SketchTaskListener>) listeners) {
                                taskListener.onChanged();
                            }
                        }
                    });

                    break;
                case MESSAGE_CREATE_TEMP_SKETCH_FOLDERS:
                    Log.d("FileTasksHandler", "handleMessage: MESSAGE_CREATE_TEMP_SKETCH_FOLDERS");

                    fileManager.createTempLayersFolder((long) msg.obj);

                    break;
                case MESSAGE_STORE_THUMBNAIL:
                    Log.d("FileTasksHandler", "handleMessage: MESSAGE_STORE_THUMBNAIL");

                    project = (Project) msg.obj;
                    try {
                        fileManager.storeThumbnail(project);
                    } catch (Exception e) {
                        Log.e("FileTasksHandler", "Error in handling MESSAGE_STORE_THUMBNAIL", e);
                        FirebaseCrashlytics.getInstance().recordException(e);

                        // On failure, if the mapping is still present, the old sketch loses its
                        // marker and is listed again.
                        Long tempSketchId = (Long) tempSketchIds.remove(project.getId());

                        if(tempSketchId != null) {
                            fileManager.removeToBeRemovedMark(tempSketchId);
                            pendingTempIds.remove(tempSketchId);
                        }
                    }

                    // The new id stops counting as pending whatever the outcome; this is the last
                    // step saveSketch queues.
                    sketchIdsInProgress.remove(project.getId());

                    break;
                case MESSAGE_STORE_BITMAP_LAYER:
                case MESSAGE_STORE_TEMP_BITMAP_LAYER:
                    if (msg.what == MESSAGE_STORE_BITMAP_LAYER) {
                        Log.d("FileTasksHandler", "handleMessage: MESSAGE_STORE_BITMAP_LAYER");
                    } else {
                        Log.d("FileTasksHandler", "handleMessage: MESSAGE_STORE_TEMP_BITMAP_LAYER");
                    }

                    project = (Project) msg.obj;

                    try {
                        // arg1 is the layer index set by sendSketchSaveMessages. A layer that is
                        // no longer an ImageLayer fails the cast and lands in the catch below.
                        ImageLayer imageLayer = (ImageLayer) project.getLayer(msg.arg1);
                        fileManager.saveLayer(project.getId(), imageLayer);
                    } catch (Exception e) {
                        Log.e("FileTasksHandler", "Error in handling "
                                + (msg.what == MESSAGE_STORE_BITMAP_LAYER ? "MESSAGE_STORE_BITMAP_LAYER" : "MESSAGE_STORE_TEMP_BITMAP_LAYER"), e);
                        FirebaseCrashlytics.getInstance().recordException(e);

                        // Only the saved-sketch variant undoes the old sketch's hiding; the temp
                        // variant just logs and reports.
                        if (msg.what == MESSAGE_STORE_BITMAP_LAYER) {
                            Long tempSketchId = (Long) tempSketchIds.remove(project.getId());

                            if(tempSketchId != null) {
                                fileManager.removeToBeRemovedMark(tempSketchId);
                                pendingTempIds.remove(tempSketchId);
                            }
                        }
                    }
                    break;
                case MESSAGE_STORE_TEMP_XML_FILE:
                case MESSAGE_STORE_XML_FILE:

                    if (msg.what == MESSAGE_STORE_XML_FILE) {
                        Log.d("FileTasksHandler", "handleMessage: MESSAGE_STORE_XML_FILE");
                    } else {
                        Log.d("FileTasksHandler", "handleMessage: MESSAGE_STORE_TEMP_XML_FILE");
                    }

                    project = (Project) msg.obj;

                    try {
                        fileManager.storeSketchXml(project);
                    } catch (Exception e) {
                        Log.e("FileTasksHandler", "Error in handling MESSAGE_STORE_XML_FILE or MESSAGE_STORE_TEMP_XML_FILE ", e);
                        FirebaseCrashlytics.getInstance().recordException(e);

                        // As with layers, only a saved-sketch XML failure unmarks the old sketch.
                        if (msg.what == MESSAGE_STORE_XML_FILE) {
                            Long tempSketchId = (Long) tempSketchIds.remove(project.getId());

                            if(tempSketchId != null) {
                                fileManager.removeToBeRemovedMark(tempSketchId);
                                pendingTempIds.remove(tempSketchId);
                            }
                        }
                    }
                    break;
                case MESSAGE_REMOVE_AND_MOVE_TEMP_SKETCH:
                    project = (Project) msg.obj;

                    Log.d("FileTasksHandler", "handleMessage: MESSAGE_REMOVE_AND_MOVE_TEMP_SKETCH"
                            + ", sketchID = " + project.getId());

                    // The old temp copy is trashed first so the rename finds temp_sketches/<id>
                    // free. A failed rename is only reported.
                    String newPath = "temp_sketches/" + project.getId() + "/";
                    String oldPath = "temp_room/" + project.getId() + "/";

                    fileManager.removeTempSketch(project.getId());

                    if(!fileManager.renamePath(oldPath, newPath)) {
                        FirebaseCrashlytics.getInstance().recordException(new Exception("Error in handling MESSAGE_REMOVE_AND_MOVE_TEMP_SKETCH"));
                    }

                    tempRemovalIds.remove(project.getId());

                    break;
                case MESSAGE_REMOVE_AND_MOVE_SKETCH:
                    Log.d("FileTasksHandler", "handleMessage: MESSAGE_REMOVE_AND_MOVE_SKETCH");

                    project = (Project) msg.obj;
                    oldPath = "temp_room/" + project.getId() + "/";
                    // Before the folder rename, any thumbnail already in sketches/<id> is moved
                    // into temp_room/<id> so the renamed folder carries it. A failure here is
                    // ignored.
                    newPath = "sketches/" + project.getId() + "/";

                    // rename thumbnail file
                    fileManager.renamePath(newPath + "thumbnail.png", oldPath + "thumbnail.png");

                    // Read rather than removed, so both branches can use the old id; the mapping
                    // is dropped below either way.
                    Long tempSketchId = (Long) tempSketchIds.get(project.getId());

                    // rename sketch folder
                    if (fileManager.renamePath(oldPath, newPath)) {

                        // remove and move temp sketch and remove sketch with temp sketch-id when saved
                        if (tempSketchId != null) {
                            // Example: after saving 1000 as 2000, temp_sketches/1000 and
                            // sketches/1000 both go to trash once temp_room/2000 has become
                            // sketches/2000.
                            fileManager.removeTempSketch(tempSketchId);
                            // remove sketch temp sketch id
                            fileManager.removeSketch(tempSketchId);
                        }
                    } else {
                        FirebaseCrashlytics.getInstance().recordException(new Exception("Error in handling MESSAGE_REMOVE_AND_MOVE_TEMP_SKETCH"));
                        // The new folder never arrived, so the old sketch is shown again.
                        if (tempSketchId != null) {
                            fileManager.removeToBeRemovedMark(tempSketchId);
                        }
                    }

                    // The save under the old id stops counting as pending here, whether or not the
                    // rename succeeded.
                    tempSketchIds.remove(project.getId());
                    if (tempSketchId != null) {
                        pendingTempIds.remove(tempSketchId);
                    }

                    break;
                case MESSAGE_DUPLICATE_SKETCH:
                    Log.d("FileTasksHandler", "handleMessage: MESSAGE_DUPLICATE_SKETCH");

                    long[] ids = (long[]) msg.obj;

                    try {
                        fileManager.duplicateSketches(ids);
                    } catch (IOException e) {
                        Log.e("FileTasksHandler", "Error while duplicating sketches ", e);
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                    // Posted whether or not copying threw.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (SketchTaskListener taskListener : (List<SketchTaskListener>) listeners) {
                                taskListener.onDuplicated();
                            }
                        }
                    });

                    break;
                case MESSAGE_EXPORT_SKETCH:
                    Log.d("FileTasksHandler", "handleMessage: MESSAGE_EXPORT_SKETCH");

                    fileManager.exportSketches((long[]) msg.obj);

                    break;
                case MESSAGE_LOAD_SKETCH:
                    Log.d("FileTasksHandler", "handleMessage: MESSAGE_LOAD_SKETCH");

                    long requestedId = (long) msg.obj;
                    // Loading runs here, but the callback is looked up on the main thread, so a
                    // callback replaced by a later requestLoad receives this result.
                    Project loadedProject = fileManager.loadSketch(requestedId);

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            LoadCallback loadCallback = (LoadCallback) pendingLoads.remove(requestedId);

                            if(loadCallback != null) {
                                loadCallback.onLoaded(loadedProject);
                            }
                        }
                    });

                    break;
                case MESSAGE_LOAD_LAST_TEMP_SKETCH:
                    Log.d("FileTasksHandler", "handleMessage: MESSAGE_LOAD_LAST_TEMP_SKETCH");

                    Project tempProject = fileManager.loadLastTempSketch();
                    // This message carries its callback in obj instead of using pendingLoads, so
                    // each request gets its own answer.
                    LoadCallback loadCallback = (LoadCallback) msg.obj;

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadCallback.onLoaded(tempProject);
                        }
                    });

                    break;
                case MESSAGE_NOTIFY_ME:
                    Log.d("FileTasksHandler", "handleMessage: MESSAGE_NOTIFY_ME");

                    // Because messages are handled in order, the runnable reaches the main thread
                    // only after every message queued before it has been handled.
                    mainHandler.post((Runnable) msg.obj);
                    break;

                case MESSAGE_REMOVE_SKETCH:
                    Log.d("FileTasksHandler", "handleMessage: MESSAGE_REMOVE_SKETCH");

                    fileManager.removeSketch((long) msg.obj);
                    break;

                case MESSAGE_REMOVE_SKETCH_FILES_FROM_TEMP_ROOM:
                    Log.d("FileTasksHandler", "handleMessage: MESSAGE_REMOVE_SKETCH_FILES_FROM_TEMP_ROOM");

                    fileManager.removeTempRoomSketch((long) msg.obj);
                    break;

                case MESSAGE_CLEAN_UP_TEMP_ROOM:
                    Log.d("FileTasksHandler", "handleMessage: MESSAGE_CLEAN_UP_TEMP_ROOM");

                    // A true result means temp_room still held files at this point, which is
                    // reported.
                    if(fileManager.cleanUpTempRoom()) {
                        FirebaseCrashlytics.getInstance().recordException(new Exception("Temp room contains some files"));
                    }
                    break;

                case MESSAGE_CREATE_TO_BE_REMOVED_FILE:
                    Log.d("FileTasksHandler", "handleMessage: MESSAGE_CREATE_TO_BE_REMOVED_FILE");

                    try {
                        // markToBeRemoved does nothing when the sketch folder is missing. The
                        // listeners are notified even if creating the marker failed.
                        fileManager.markToBeRemoved((long) msg.obj);
                    } catch (IOException e) {
                        Log.e("FileTasksHandler", "Error in creating to_be_removed file: ", e);
                        FirebaseCrashlytics.getInstance().log("to_bo_removed file could no be created");
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (SketchTaskListener taskListener : (List<SketchTaskListener>) listeners) {
                                taskListener.onChanged();
                            }
                        }
                    });

                    break;
                case MESSAGE_CLEAN_TRASH_FOLDER:
                    // Clears every to_be_removed marker. A marker that cannot be deleted throws
                    // RuntimeException out of handleMessage.
                    fileManager.removeMarkedFiles();
                    break;
            }
        }

    }

}
