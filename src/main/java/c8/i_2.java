package c8;

/**
 * Null checks and comparison shared by the j8 string helpers.
 */
public abstract class i_2 {
    /** Throws when a parameter declared non-null receives null. */
    public static void e(Object value, String paramName) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + paramName);
        }
    }

    /** Throws when an expression whose value must not be null gives null. */
    public static void d(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }

    public static int f(int a, int b) {
        return a < b ? -1 : (a == b ? 0 : 1);
    }
}
