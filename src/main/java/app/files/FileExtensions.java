package app.files;

import java.io.File;

abstract class FileExtensions extends FileBase {

    /**
     * Returns the file extension without dot character. The extension of an empty string is an empty string.
     */
    public static String getFileExtension(File file) {
        // Only the last path segment is used, so dots in parent directories are ignored.
        String name = file.getName();
        return j8.f_2.T(name, '.', "");
    }
}
