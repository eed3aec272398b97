/*
 * Wraps a palette color int with a random per-instance id, and converts between lists of raw color
 * ints and lists of these wrappers. Because the id is compared too, two items holding the same
 * color remain distinct, so indexOf and equality-based lookups find only the exact wrapper
 * instance.
 */
package app.palette;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

class ColorItem {
    private final String uuid = UUID.randomUUID().toString();
    int color;

    ColorItem(int color) {
        this.color = color;
    }

    static List toColorInts(List colors) {
        List colorInts = new ArrayList();

        for (ColorItem color : (List<ColorItem>) colors) {
            colorInts.add(color.color);
        }
        return colorInts;
    }


    public static List fromColorInts(List colors) {
        List res = new ArrayList(colors.size());

        for (int color : (List<Integer>) colors) {
            res.add(new ColorItem(color));
        }
        return res;
    }

    /**
     * Both color and uuid must match, so e.g. two items each holding 0xFF336699 are still unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ColorItem colorItem = (ColorItem) o;
        return color == colorItem.color &&
                Objects.equals(uuid, colorItem.uuid);

    }


}
