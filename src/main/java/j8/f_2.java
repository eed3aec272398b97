/*
 * Gathers string helpers under one class so callers reach them through short static names, each
 * returning its target's result unchanged. Because f_2 extends p_2, its B, N, S, U, X and Y hide
 * the same-named static methods of p_2 and forward to them explicitly.
 */
package j8;

import java.io.IOException;
import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

/**
 * Static facade: every method passes its arguments unchanged to StringsKt, p_2, g_2, h_2, n_2 or
 * o_2. Behaviour and argument rules live in those classes.
 */
public abstract class f_2 extends p_2 {
    public static int B(CharSequence charSequence, String string, int index, boolean flag, int flags, Object marker) {
        return p_2.B(charSequence, string, index, flag, flags, marker);
    }

    /**
     * Pads on the left with ch up to count characters, so G("7", 3, '0') gives "007"; a string
     * already that long comes back as is.
     */
    public static String G(String string, int count, char ch) {
        return StringsKt.padStart(string, count, ch);
    }

    public static List N(CharSequence charSequence, String[] strings, boolean flag, int count, int flags, Object marker) {
        return p_2.N(charSequence, strings, flag, count, flags, marker);
    }

    public static String S(String string, String first, String second, int flags, Object marker) {
        return p_2.S(string, first, second, flags, marker);
    }

    /**
     * Returns the text after the last ch, or other when ch does not occur, so T("a/b/c", '/', "")
     * gives "c".
     */
    public static String T(String string, char ch, String other) {
        return StringsKt.substringAfterLast(string, ch, other);
    }

    public static String U(String string, char ch, String other, int flags, Object marker) {
        return p_2.U(string, ch, other, flags, marker);
    }

    public static String X(String string, char ch, String other, int flags, Object marker) {
        return p_2.X(string, ch, other, flags, marker);
    }

    public static String Y(String string, String first, String second, int flags, Object marker) {
        return p_2.Y(string, first, second, flags, marker);
    }

    /**
     * Removes leading and trailing characters that Kotlin treats as whitespace.
     */
    public static CharSequence Z(CharSequence charSequence) {
        return StringsKt.trim(charSequence);
    }

    public static void a(Appendable appendable, Object element, Function1 transform) throws IOException {
        g_2.a(appendable, element, transform);
    }

    public static String e(String string) {
        return h_2.e(string);
    }

    /**
     * Parses a decimal number, returning null instead of throwing on bad or overflowing input.
     */
    public static Long f(String string) {
        return n_2.f(string);
    }

    public static String k(String string, String first, String second, boolean flag, int flags, Object marker) {
        return o_2.k(string, first, second, flag, flags, marker);
    }

    public static boolean m(String string, String other, boolean flag, int flags, Object marker) {
        return o_2.m(string, other, flag, flags, marker);
    }
}
