/*
 * Checks that getFileExtension returns only the text after the last dot of the file's own name,
 * ignoring dots in parent folders, and an empty string otherwise.
 */
package app.files;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class FileExtensionsTest {
    @Test
    public void extensionOfTheLastSegmentOrEmpty() {
        assertEquals("gz", FileExtensions.getFileExtension(new File("/sketches/a.tar.gz")));
        assertEquals("", FileExtensions.getFileExtension(new File("/sketches.d/thumbnail")));
        assertEquals("", FileExtensions.getFileExtension(new File("")));
    }
}
