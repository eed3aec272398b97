package j8;

import java.util.List;

import kotlin.text.StringsKt;

/**
 * The string functions with default arguments. Bits of flags mark absent arguments, which take
 * their defaults before the call goes on to StringsKt.
 */
abstract class p_2 extends o_2 {
    /** Bits of flags: startIndex (2) defaults to 0, ignoreCase (4) to false. */
    public static int B(CharSequence text, String other, int startIndex, boolean ignoreCase,
                        int flags, Object marker) {
        if ((flags & 2) != 0) {
            startIndex = 0;
        }
        if ((flags & 4) != 0) {
            ignoreCase = false;
        }
        return StringsKt.indexOf(text, other, startIndex, ignoreCase);
    }

    /** Bits of flags: ignoreCase (2) defaults to false, limit (4) to 0. */
    public static List N(CharSequence text, String[] delimiters, boolean ignoreCase, int limit,
                         int flags, Object marker) {
        if ((flags & 2) != 0) {
            ignoreCase = false;
        }
        if ((flags & 4) != 0) {
            limit = 0;
        }
        return StringsKt.split(text, delimiters, ignoreCase, limit);
    }

    /** Bit 2 of flags marks missing as absent: it defaults to the string itself. */
    public static String S(String string, String delimiter, String missing, int flags, Object marker) {
        if ((flags & 2) != 0) {
            missing = string;
        }
        return StringsKt.substringAfter(string, delimiter, missing);
    }

    /** Bit 2 of flags marks missing as absent: it defaults to the string itself. */
    public static String U(String string, char delimiter, String missing, int flags, Object marker) {
        if ((flags & 2) != 0) {
            missing = string;
        }
        return StringsKt.substringAfterLast(string, delimiter, missing);
    }

    /** Bit 2 of flags marks missing as absent: it defaults to the string itself. */
    public static String X(String string, char delimiter, String missing, int flags, Object marker) {
        if ((flags & 2) != 0) {
            missing = string;
        }
        return StringsKt.substringBefore(string, delimiter, missing);
    }

    /** Bit 2 of flags marks missing as absent: it defaults to the string itself. */
    public static String Y(String string, String delimiter, String missing, int flags, Object marker) {
        if ((flags & 2) != 0) {
            missing = string;
        }
        return StringsKt.substringBefore(string, delimiter, missing);
    }
}
