/*
 * Removes the common leading whitespace of a multi-line string and can put a new indent in front
 * of every kept line. d splits the text into lines and takes the smallest indentWidth among the
 * lines that are not blank. It drops a blank first or last line, strips that many characters from
 * each other line, and passes the rest through the function from getIndentFunction before joining.
 * e is d with an empty indent, which selects the shared IdentityLine instead of a prefixing
 * lambda.
 */
package j8;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

abstract class h_2 extends g_2 {
    // Returns a function that puts the indent in front of each line.
    private static final Function1 getIndentFunction(final String indent) {
        // An empty indent needs no concatenation, so the shared identity function is returned
        // instead of a new lambda.
        if (indent.length() == 0) {
            return IdentityLine.INSTANCE;
        }
        final class IndentLine extends Lambda implements Function1 {
            IndentLine() {
                super(1);
            }

            public final String invoke(String line) {
                Intrinsics.checkNotNullParameter(line, "line");
                return indent.concat(line);
            }

            @Override
            public Object invoke(Object value) {
                return invoke((String) value);
            }
        }
        return new IndentLine();
    }

    // Number of leading whitespace characters, or the whole length if all are.
    private static final int indentWidth(String line) {
        int length = line.length();
        int index = 0;
        while (true) {
            if (index < length) {
                if (!CharsKt.isWhitespace(line.charAt(index))) {
                    break;
                }
                index++;
            } else {
                index = -1;
                break;
            }
        }
        return index == -1 ? line.length() : index;
    }

    public static final String d(String s, String newIndent) {
        String transformed;
        Intrinsics.checkNotNullParameter(s, "<this>");
        Intrinsics.checkNotNullParameter(newIndent, "newIndent");
        List lines = StringsKt.lines(s);
        ArrayList nonBlankLines = new ArrayList();
        for (Object line : lines) {
            if (!StringsKt.isBlank((String) line)) {
                nonBlankLines.add(line);
            }
        }
        // The width is taken only from lines that are not blank; the other lines do not count.
        ArrayList<Integer> indentWidths = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(nonBlankLines, 10));
        Iterator iterator = nonBlankLines.iterator();
        while (iterator.hasNext()) {
            indentWidths.add(Integer.valueOf(indentWidth((String) iterator.next())));
        }
        // With no lines that are not blank the minimum is null and the width falls back to 0, so
        // nothing is stripped.
        Integer widthOrNull = CollectionsKt.minOrNull(indentWidths);
        int indentWidth = widthOrNull != null ? widthOrNull.intValue() : 0;
        // Capacity estimate: the input length plus one indent per line.
        int capacity = s.length() + (newIndent.length() * lines.size());
        Function1 indentFunction = getIndentFunction(newIndent);
        int lastIndex = CollectionsKt.getLastIndex(lines);
        ArrayList resultLines = new ArrayList();
        int index = 0;
        for (Object item : lines) {
            int nextIndex = index + 1;
            if (index < 0) {
                CollectionsKt.throwIndexOverflow();
            }
            String line = (String) item;
            // Only the first and last lines are dropped when blank; such lines in between stay.
            if ((index == 0 || index == lastIndex) && StringsKt.isBlank(line)) {
                line = null;
            } else {
                // Worked example: for lines "", "    a", "      b", "  " the widths are 4 and 6,
                // so 4 characters go; the blank ends are dropped and an empty indent yields "a", a
                // newline, then "  b". A blank middle line shorter than the width becomes empty.
                String stripped = StringsKt.drop(line, indentWidth);
                if (stripped != null && (transformed = (String) indentFunction.invoke(stripped)) != null) {
                    line = transformed;
                }
            }
            if (line != null) {
                resultLines.add(line);
            }
            index = nextIndex;
        }
        // Lines are joined with a newline and no prefix, postfix or limit, so the result has no
        // trailing newline.
        String string = ((StringBuilder) CollectionsKt.joinTo(resultLines, new StringBuilder(capacity), "\n", "", "", -1, "...", null)).toString();
        Intrinsics.checkNotNullExpressionValue(string, "mapIndexedNotNull { inde\u2026\"\\n\")\n        .toString()");
        return string;
    }

    public static String e(String s) {
        Intrinsics.checkNotNullParameter(s, "<this>");
        return d(s, "");
    }

    /**
     * Identity line function. Its single instance is what getIndentFunction returns for an empty indent.
     */
    static final class IdentityLine extends Lambda implements Function1 {
        /**
         * Shared because the identity function keeps no state.
         */
        public static final IdentityLine INSTANCE = new IdentityLine();

        IdentityLine() {
            super(1);
        }

        public final String invoke(String line) {
            Intrinsics.checkNotNullParameter(line, "line");
            return line;
        }

        @Override
        public Object invoke(Object value) {
            return invoke((String) value);
        }
    }
}
