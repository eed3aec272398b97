package j8;

abstract class r_2 extends p_2 {
    /** The string without its first count characters; empty when count passes its length. */
    public static String a0(String string, int count) {
        c8.i_2.e(string, "<this>");
        if (count < 0) {
            throw new IllegalArgumentException("Requested character count " + count + " is less than zero.");
        }
        return string.substring(Math.min(count, string.length()));
    }
}
