package j8;

import java.util.ArrayList;
import java.util.List;

abstract class p_2 extends o_2 {
    private static final String[] LINE_BREAKS = {"\r\n", "\n", "\r"};

    /**
     * Index of the first occurrence of other at or after startIndex, or -1. Bits of flags mark
     * absent arguments: startIndex (2) defaults to 0, ignoreCase (4) to false.
     */
    public static int B(CharSequence text, String other, int startIndex, boolean ignoreCase,
                        int flags, Object marker) {
        if ((flags & 2) != 0) {
            startIndex = 0;
        }
        if ((flags & 4) != 0) {
            ignoreCase = false;
        }
        c8.i_2.e(text, "<this>");
        c8.i_2.e(other, "other");
        String string = text.toString();
        if (!ignoreCase) {
            return string.indexOf(other, startIndex);
        }
        for (int index = Math.max(startIndex, 0); index <= string.length(); index++) {
            if (other.regionMatches(true, 0, string, index, other.length())) {
                return index;
            }
        }
        return -1;
    }

    /** The lines of the text, split at "\r\n", "\n" and "\r". */
    public static List E(String string) {
        c8.i_2.e(string, "<this>");
        return N(string, LINE_BREAKS, false, 0, 0, null);
    }

    /** Pads the start of the string with ch up to length count. */
    public static String G(String string, int count, char ch) {
        c8.i_2.e(string, "<this>");
        if (count < 0) {
            throw new IllegalArgumentException("Desired length " + count + " is less than zero.");
        }
        StringBuilder builder = new StringBuilder(Math.max(count, string.length()));
        for (int i = string.length(); i < count; i++) {
            builder.append(ch);
        }
        return builder.append(string).toString();
    }

    /**
     * Splits the text at the delimiters; at each position the first delimiter in the array that
     * matches wins. A positive limit caps the number of parts, the last one keeping the rest.
     * Bits of flags mark absent arguments: ignoreCase (2) defaults to false, limit (4) to 0.
     */
    public static List N(CharSequence text, String[] delimiters, boolean ignoreCase, int limit,
                         int flags, Object marker) {
        if ((flags & 2) != 0) {
            ignoreCase = false;
        }
        if ((flags & 4) != 0) {
            limit = 0;
        }
        c8.i_2.e(text, "<this>");
        c8.i_2.e(delimiters, "delimiters");
        if (limit < 0) {
            throw new IllegalArgumentException("Limit must be non-negative, but was " + limit);
        }
        String string = text.toString();
        List parts = new ArrayList();
        int start = 0;
        int searchFrom = 0;
        search:
        while (limit == 0 || parts.size() < limit - 1) {
            for (int index = searchFrom; index <= string.length(); index++) {
                for (String delimiter : delimiters) {
                    if (string.regionMatches(ignoreCase, index, delimiter, 0, delimiter.length())) {
                        parts.add(string.substring(start, index));
                        start = index + delimiter.length();
                        // An empty delimiter moves on by one character so that it does not match again.
                        searchFrom = delimiter.isEmpty() ? start + 1 : start;
                        continue search;
                    }
                }
            }
            break;
        }
        parts.add(string.substring(start));
        return parts;
    }

    /**
     * The part after the first delimiter, or missing when there is none. Bit 2 of flags marks
     * missing as absent: it defaults to the string itself.
     */
    public static String S(String string, String delimiter, String missing, int flags, Object marker) {
        if ((flags & 2) != 0) {
            missing = string;
        }
        c8.i_2.e(string, "<this>");
        c8.i_2.e(delimiter, "delimiter");
        c8.i_2.e(missing, "missingDelimiterValue");
        int index = string.indexOf(delimiter);
        return index == -1 ? missing : string.substring(index + delimiter.length());
    }

    /** The part after the last delimiter, or missing when there is none. */
    public static String T(String string, char delimiter, String missing) {
        c8.i_2.e(string, "<this>");
        c8.i_2.e(missing, "missingDelimiterValue");
        int index = string.lastIndexOf(delimiter);
        return index == -1 ? missing : string.substring(index + 1);
    }

    /** T, where bit 2 of flags marks missing as absent: it defaults to the string itself. */
    public static String U(String string, char delimiter, String missing, int flags, Object marker) {
        if ((flags & 2) != 0) {
            missing = string;
        }
        return T(string, delimiter, missing);
    }

    /**
     * The part before the first delimiter, or missing when there is none. Bit 2 of flags marks
     * missing as absent: it defaults to the string itself.
     */
    public static String X(String string, char delimiter, String missing, int flags, Object marker) {
        return Y(string, String.valueOf(delimiter), missing, flags, marker);
    }

    /** X with a string delimiter. */
    public static String Y(String string, String delimiter, String missing, int flags, Object marker) {
        if ((flags & 2) != 0) {
            missing = string;
        }
        c8.i_2.e(string, "<this>");
        c8.i_2.e(delimiter, "delimiter");
        c8.i_2.e(missing, "missingDelimiterValue");
        int index = string.indexOf(delimiter);
        return index == -1 ? missing : string.substring(0, index);
    }

    /** The text without leading and trailing whitespace (a_2.c). */
    public static CharSequence Z(CharSequence text) {
        c8.i_2.e(text, "<this>");
        int start = 0;
        int end = text.length();
        while (start < end && a_2.c(text.charAt(start))) {
            start++;
        }
        while (end > start && a_2.c(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(start, end);
    }
}
