package r7;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Collection helpers used by the j8 string helpers.
 */
public abstract class i_2 {
    /** The size of a collection, or the given default for any other iterable. */
    public static int g(Iterable iterable, int defaultSize) {
        c8.i_2.e(iterable, "<this>");
        return iterable instanceof Collection ? ((Collection) iterable).size() : defaultSize;
    }

    /** The smallest element, or null when there is none. */
    public static Comparable m(Iterable iterable) {
        c8.i_2.e(iterable, "<this>");
        Iterator iterator = iterable.iterator();
        if (!iterator.hasNext()) {
            return null;
        }
        Comparable min = (Comparable) iterator.next();
        while (iterator.hasNext()) {
            Comparable next = (Comparable) iterator.next();
            if (min.compareTo(next) > 0) {
                min = next;
            }
        }
        return min;
    }

    /** The index of the last element, -1 for an empty list. */
    public static int c(List list) {
        c8.i_2.e(list, "<this>");
        return list.size() - 1;
    }

    public static void f() {
        throw new ArithmeticException("Index overflow has happened.");
    }

    /**
     * Appends the elements to buffer between prefix and postfix, separated by separator. With a
     * non-negative limit only that many elements are appended, followed by truncated. Each bit of
     * flags marks an absent argument, which takes its default: separator ", " (bit 1), prefix ""
     * (bit 2), postfix "" (bit 3), limit -1 (bit 4), truncated "..." (bit 5), transform null (bit 6).
     */
    public static Appendable j(Iterable iterable, Appendable buffer, CharSequence separator,
                               CharSequence prefix, CharSequence postfix, int limit,
                               CharSequence truncated, b8.l_2 transform, int flags, Object marker) {
        if ((flags & 2) != 0) {
            separator = ", ";
        }
        if ((flags & 4) != 0) {
            prefix = "";
        }
        if ((flags & 8) != 0) {
            postfix = "";
        }
        if ((flags & 16) != 0) {
            limit = -1;
        }
        if ((flags & 32) != 0) {
            truncated = "...";
        }
        if ((flags & 64) != 0) {
            transform = null;
        }
        c8.i_2.e(iterable, "<this>");
        c8.i_2.e(buffer, "buffer");
        try {
            buffer.append(prefix);
            int count = 0;
            for (Object element : iterable) {
                if (++count > 1) {
                    buffer.append(separator);
                }
                if (limit >= 0 && count > limit) {
                    break;
                }
                j8.f_2.a(buffer, element, transform);
            }
            if (limit >= 0 && count > limit) {
                buffer.append(truncated);
            }
            buffer.append(postfix);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return buffer;
    }
}
