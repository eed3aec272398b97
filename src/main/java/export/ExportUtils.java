package export;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ExportUtils {
    private ExportUtils() {
    }

    /**
     * Copies the file at sourcePath into the export. Returns false when reading or writing fails.
     */
    public static boolean copyFile(String sourcePath, ExportFile destination) {
        try (InputStream in = new FileInputStream(sourcePath);
             OutputStream out = destination.openOutputStream()) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
