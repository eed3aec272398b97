package export;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * A file being exported. It is written under a hidden pending name and gets its real name only
 * when published, so a half-written export never shows up as a picture.
 */
public final class ExportFile {
    private final File target;
    private final File pending;

    ExportFile(File folder, String name) {
        this.target = new File(folder, name);
        this.pending = new File(folder, ".pending-" + name);
    }

    OutputStream openOutputStream() throws IOException {
        File folder = pending.getParentFile();
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("Cannot create dir " + folder.getPath());
        }
        return new FileOutputStream(pending);
    }

    /**
     * Gives the written file its final name, then runs onPublished.
     */
    public boolean publish(Function0<Unit> onPublished) {
        if (!pending.renameTo(target)) return false;
        onPublished.invoke();
        return true;
    }

    public void delete() {
        pending.delete();
    }
}
