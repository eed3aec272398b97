/*
 * Tests that pin what the static methods of f_2 return for fixed inputs. The four JUnit cases
 * share no state, so each can run alone and in any order. Each case passes literal arguments and
 * compares the result with an expected value: a return value, a list, a builder's contents or a
 * thrown exception.
 */
package j8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** f_2 as a caller uses it; flags mark absent arguments, which take their defaults. */
public class StringsFacadeTest {

    @Test
    public void parsesLongsAndGivesNullOnBadInput() {
        // Long.MIN_VALUE and Long.MAX_VALUE are given as their exact decimal text, so the expected
        // results sit at both ends of the long range, and a leading plus sign is expected to be
        // accepted as well.
        assertEquals(Long.valueOf(Long.MIN_VALUE), f_2.f("-9223372036854775808"));
        assertEquals(Long.valueOf(Long.MAX_VALUE), f_2.f("9223372036854775807"));
        assertEquals(Long.valueOf(12), f_2.f("+12"));
        // Text one past Long.MAX_VALUE and a twenty-digit number are both expected to give null,
        // as are an empty string, a lone sign and a trailing letter.
        assertNull(f_2.f("9223372036854775808"));
        assertNull(f_2.f("99999999999999999999"));
        assertNull(f_2.f(""));
        assertNull(f_2.f("-"));
        assertNull(f_2.f("1a"));
    }

    @Test
    public void substringsAroundDelimiters() {
        assertEquals("b=c", f_2.S("a=b=c", "=", null, 2, null));
        assertEquals("none", f_2.S("abc", "=", "none", 0, null));
        assertEquals("gz", f_2.T("a.tar.gz", '.', ""));
        assertEquals("gz", f_2.U("a.tar.gz", '.', null, 2, null));
        assertEquals("abc", f_2.U("abc", '.', null, 2, null));
        assertEquals("a", f_2.X("a.b.c", '.', null, 2, null));
        assertEquals("-", f_2.X("abc", '.', "-", 0, null));
        assertEquals("key", f_2.Y("key=v=w", "=", null, 2, null));
        assertEquals("key", f_2.Y("key", "=", null, 2, null));
    }

    @Test
    public void searchesSplitsAndReplaces() {
        assertEquals(2, f_2.B("Hello", "l", 5, false, 6, null));
        assertEquals(3, f_2.B("Hello", "l", 3, false, 4, null));
        // The expected 2 is the index of the capital L in HeLlo, so with this true flag the
        // lowercase needle is expected to match it, while the false-flag case below expects -1.
        assertEquals(2, f_2.B("HeLlo", "l", 0, true, 0, null));
        assertEquals(-1, f_2.B("Hello", "L", 0, false, 2, null));
        assertTrue(f_2.m("Hello", "He", false, 2, null));
        assertFalse(f_2.m("Hello", "he", true, 2, null));
        assertTrue(f_2.m("Hello", "he", true, 0, null));

        // The list puts the two-character break before the single ones, and the expected five
        // items treat \r\n as one break and end with the empty item after the final \n.
        String[] lineBreaks = {"\r\n", "\n", "\r"};
        assertEquals(Arrays.asList("a", "b", "c", "d", ""), f_2.N("a\r\nb\nc\rd\n", lineBreaks, false, 0, 6, null));
        assertEquals(Arrays.asList("a", "b,c"), f_2.N("a,b,c", new String[] {","}, false, 2, 2, null));
        assertEquals(Arrays.asList("a", "b", "c"), f_2.N("aXbxc", new String[] {"x"}, true, 0, 4, null));
        assertEquals(Arrays.asList("", "a", "b", ""), f_2.N("ab", new String[] {""}, false, 0, 6, null));
        // Reaching the next statement means the negative value was accepted, and the
        // AssertionError there then fails the test, because the catch only takes
        // IllegalArgumentException.
        try {
            f_2.N("a", new String[] {","}, false, -1, 2, null);
            throw new AssertionError("negative limit accepted");
        } catch (IllegalArgumentException expected) {
        }

        assertEquals("b.b.b", f_2.k("a.a.a", "a", "b", false, 4, null));
        assertEquals("bbb", f_2.k("aAa", "a", "b", true, 0, null));
        // The expected ba means the first two a's match and the third is left over, with no
        // overlapping second match.
        assertEquals("ba", f_2.k("aaa", "aa", "b", false, 4, null));
        assertEquals("-a-b-", f_2.k("ab", "", "-", false, 4, null));
    }

    @Test
    public void padsTrimsAppendsAndTrimsIndent() throws Exception {
        assertEquals("007", f_2.G("7", 3, '0'));
        assertEquals("1234", f_2.G("1234", 3, '0'));
        assertEquals("x y", f_2.Z("\u00a0 x y\t\n").toString());

        // Four appends go into one builder in order, so the expected cnull5<5> is their
        // concatenation: the char, null written as the word null, the plain int, and the int
        // passed through the lambda.
        StringBuilder out = new StringBuilder();
        f_2.a(out, 'c', null);
        f_2.a(out, null, null);
        f_2.a(out, 5, null);
        f_2.a(out, 5, value -> "<" + value + ">");
        assertEquals("cnull5<5>", out.toString());

        // The expected text drops the blank first line and the trailing spaces, removes the
        // four-space indent common to the non-blank lines, keeps two extra spaces before b, and
        // turns the whitespace-only line into an empty one.
        assertEquals("a\n  b\n\nc", f_2.e("\n    a\n      b\n   \n    c\n  "));
        assertEquals("x\n", f_2.e(" x\n\n  "));
    }
}
