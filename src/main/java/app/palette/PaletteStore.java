/*
 * Persists a bounded, ordered list of opaque color ints in a file under the app's files directory,
 * four bytes per color. readColors and writeColors convert whole lists to and from the file
 * contents, and addColor does a read-modify-write that moves a color to the front and trims the
 * tail to the limit. The two factory methods fix the file name and limit for the custom palette
 * (23) and recent colors (10).
 */
package app.palette;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PaletteStore {

    private final int maxColors;

    private File file;

    public static PaletteStore ofCustomPalette (Context context) {
        final int MAX_CUSTOM_PALETTE_COLOR = 23;
        File paletteFile = new File(context.getFilesDir(), "custom_palette");
        return new PaletteStore(paletteFile, MAX_CUSTOM_PALETTE_COLOR);
    }

    public static PaletteStore ofRecentColors (Context context) {
        final int MAX_RECENT_COLORS = 10;
        File recentColorsFile = new File(context.getFilesDir(), "recent_colors_palette");
        return new PaletteStore(recentColorsFile, MAX_RECENT_COLORS);
    }

    public PaletteStore(File file, int maxColors) {
        this.file = file;
        this.maxColors = maxColors;
    }

    private static byte[] colorsToBytes(List colors) {
        // ByteBuffer writes big-endian ints, so e.g. three colors become 12 bytes in list order.
        ByteBuffer buffer = ByteBuffer.allocate(colors.size() * 4);
        for (int color : (List<Integer>) colors) {
            buffer.putInt(color);
        }
        return buffer.array();
    }

    private static List bytesToColors(byte[] bytes) {
        List colors = new ArrayList();
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        while (buffer.hasRemaining()) {
            colors.add(buffer.getInt());
        }
        return colors;
    }

    public void addColor(Integer color) {
        // Alpha is forced before the lookup so it matches stored values, which writeColors always
        // makes opaque: 0x00336699 becomes 0xFF336699.
        color = color | 0xFF000000;

        List colors = readColors();
        int index = colors.indexOf(color);
        if (index != -1) {
            // index is an int, so this removes by position rather than by value.
            colors.remove(index);
        }
        colors.add(0, color);

        // Drops the oldest entries from the end until the list fits maxColors.
        while (colors.size() > maxColors) {
            colors.remove(colors.size() - 1);
        }

        writeColors(colors);
    }

    public List readColors() {
        if (!file.exists() || file.length() == 0) {
            return new ArrayList();
        }

        byte[] fileContent = new byte[(int) file.length()];
        try (DataInputStream dis = new DataInputStream(new FileInputStream(file))) {
            dis.readFully(fileContent);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            // An unread buffer holds no colors.
            return new ArrayList();
        }

        return bytesToColors(fileContent);
    }

    public void writeColors(List colors) {
        // Ensure that all colors have 255 alpha value.
        for (int i = 0; i < colors.size(); i++) {
            // The caller's list is changed in place to hold the opaque values.
            int color = (int) colors.get(i);
            color = color | 0xFF000000;
            colors.set(i, color);
        }

        if (colors.size() > maxColors) {
            // A list longer than maxColors is rejected before anything is written.
            throw new IllegalArgumentException("The number of colors must be less than < (mMaxNumOfColors =" + maxColors + ")");
        }
        try {
            // Any I/O failure is recorded and not rethrown, so the caller is not told the write
            // failed.
            if (!file.exists()) {
                file.createNewFile();
            }
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(colorsToBytes(colors));
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

}
