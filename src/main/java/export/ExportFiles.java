package export;

import android.os.Environment;

import java.io.File;

/**
 * Creates export destinations in the shared pictures folder.
 */
public final class ExportFiles {
    public static final ExportFiles INSTANCE = new ExportFiles();

    private ExportFiles() {
    }

    /**
     * @param folder a folder under the pictures folder, e.g. "Album/"
     * @param name   the file name the export will have once published
     */
    public ExportFile create(String folder, String name) {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return new ExportFile(new File(pictures, folder), name);
    }
}
