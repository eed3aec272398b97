package j8;

abstract class o_2 extends n_2 {
    /** True when the text is empty or holds only whitespace (a_2.c). */
    public static boolean h(CharSequence text) {
        c8.i_2.e(text, "<this>");
        for (int i = 0; i < text.length(); i++) {
            if (!a_2.c(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces every occurrence of oldValue, left to right. An empty oldValue puts newValue
     * before each character and at the end. Bit 4 of flags marks ignoreCase as absent (false).
     */
    public static String k(String string, String oldValue, String newValue, boolean ignoreCase,
                           int flags, Object marker) {
        if ((flags & 4) != 0) {
            ignoreCase = false;
        }
        c8.i_2.e(string, "<this>");
        c8.i_2.e(oldValue, "oldValue");
        c8.i_2.e(newValue, "newValue");
        int index = p_2.B(string, oldValue, 0, ignoreCase, 0, null);
        if (index < 0) {
            return string;
        }
        int step = Math.max(oldValue.length(), 1);
        StringBuilder builder = new StringBuilder(string.length() + newValue.length());
        int copied = 0;
        while (index >= 0) {
            builder.append(string, copied, index).append(newValue);
            copied = index + oldValue.length();
            if (index >= string.length()) {
                break;
            }
            index = p_2.B(string, oldValue, index + step, ignoreCase, 0, null);
        }
        return builder.append(string, copied, string.length()).toString();
    }

    /** Whether string starts with prefix. Bit 2 of flags marks ignoreCase as absent (false). */
    public static boolean m(String string, String prefix, boolean ignoreCase, int flags, Object marker) {
        if ((flags & 2) != 0) {
            ignoreCase = false;
        }
        c8.i_2.e(string, "<this>");
        c8.i_2.e(prefix, "prefix");
        return string.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }
}
