package j8;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

abstract class h_2 extends g_2 {
    // Returns a function that puts the indent in front of each line.
    private static final b8.l_2 b(final String indent) {
        // An empty indent reuses the shared identity function instead of allocating one per call.
        if (indent.length() == 0) {
            return h_2$a.n;
        }
        final class _b extends c8.j_2 implements b8.l_2 {
            _b() {
                super(1);
            }

            public final String a(String line) {
                c8.i_2.e(line, "line");
                return indent.concat(line);
            }

            @Override
            public Object l(Object value) {
                return a((String) value);
            }
        }
        return new _b();
    }

    // Number of leading characters for which a_2.c holds, or the whole length if all do.
    private static final int c(String line) {
        int length = line.length();
        int index = 0;
        while (true) {
            if (index < length) {
                if (!a_2.c(line.charAt(index))) {
                    break;
                }
                index++;
            } else {
                // -1 only marks that every character matched and is turned into the length below.
                index = -1;
                break;
            }
        }
        return index == -1 ? line.length() : index;
    }

    public static final String d(String s, String newIndent) {
        String transformed;
        c8.i_2.e(s, "<this>");
        c8.i_2.e(newIndent, "newIndent");
        List lines = p_2.E(s);
        ArrayList nonBlankLines = new ArrayList();
        for (Object line : lines) {
            if (!o_2.h((String) line)) {
                nonBlankLines.add(line);
            }
        }
        // The width is taken only from lines for which o_2.h is false; the other lines do not
        // count.
        ArrayList indentWidths = new ArrayList(r7.i_2.g(nonBlankLines, 10));
        Iterator iterator = nonBlankLines.iterator();
        while (iterator.hasNext()) {
            indentWidths.add(Integer.valueOf(c((String) iterator.next())));
        }
        Integer widthOrNull = (Integer) r7.i_2.m(indentWidths);
        // A null result gives width 0.
        int indentWidth = widthOrNull != null ? widthOrNull.intValue() : 0;
        // This is a size hint: a 20-character input of 3 lines with a 2-character indent reserves
        // 26.
        int capacity = s.length() + (newIndent.length() * lines.size());
        b8.l_2 indentFunction = b(newIndent);
        int lastIndex = r7.i_2.c(lines);
        ArrayList resultLines = new ArrayList();
        int index = 0;
        for (Object item : lines) {
            int nextIndex = index + 1;
            if (index < 0) {
                r7.i_2.f();
            }
            String line = (String) item;
            // Only the first and last lines are dropped when o_2.h holds; such lines in between
            // stay.
            if ((index == 0 || index == lastIndex) && o_2.h(line)) {
                line = null;
            } else {
                String stripped = r_2.a0(line, indentWidth);
                if (stripped != null && (transformed = (String) indentFunction.l(stripped)) != null) {
                    line = transformed;
                }
            }
            if (line != null) {
                resultLines.add(line);
            }
            index = nextIndex;
        }
        // Kept lines are joined with a single "\n" into a builder of the hinted capacity.
        String string = ((StringBuilder) r7.i_2.j(resultLines, new StringBuilder(capacity), "\n", null, null, 0, null, null, 124, null)).toString();
        c8.i_2.d(string, "mapIndexedNotNull { inde\u2026\"\\n\")\n        .toString()");
        return string;
    }

    /**
     * An empty indent means lines are only shifted left by the common width.
     */
    public static String e(String s) {
        c8.i_2.e(s, "<this>");
        return d(s, "");
    }
}
