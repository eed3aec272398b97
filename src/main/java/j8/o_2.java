package j8;

import kotlin.text.StringsKt;

abstract class o_2 extends n_2 {
    /** Bit 4 of flags marks ignoreCase as absent (false). */
    public static String k(String string, String oldValue, String newValue, boolean ignoreCase,
                           int flags, Object marker) {
        if ((flags & 4) != 0) {
            ignoreCase = false;
        }
        return StringsKt.replace(string, oldValue, newValue, ignoreCase);
    }

    /** Bit 2 of flags marks ignoreCase as absent (false). */
    public static boolean m(String string, String prefix, boolean ignoreCase, int flags, Object marker) {
        if ((flags & 2) != 0) {
            ignoreCase = false;
        }
        return StringsKt.startsWith(string, prefix, ignoreCase);
    }
}
