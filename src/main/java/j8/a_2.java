package j8;

/**
 * Character helpers for the j8 string functions.
 */
abstract class a_2 {
    /** Throws unless radix lies between Character.MIN_RADIX and Character.MAX_RADIX. */
    public static int a(int radix) {
        if (radix < Character.MIN_RADIX || radix > Character.MAX_RADIX) {
            throw new IllegalArgumentException("radix " + radix + " was not in valid range "
                    + Character.MIN_RADIX + ".." + Character.MAX_RADIX);
        }
        return radix;
    }

    /** The value of ch as a digit in radix, or -1 when it is none. */
    public static int b(char ch, int radix) {
        return Character.digit(ch, radix);
    }

    /** Whitespace in the Java sense or a Unicode space character (such as a no-break space). */
    public static boolean c(char ch) {
        return Character.isWhitespace(ch) || Character.isSpaceChar(ch);
    }
}
