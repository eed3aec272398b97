/*
 * Parses text into a Long without throwing, returning null for empty input, a lone sign, a
 * non-digit or a value outside the Long range. g accumulates the number as a negative total so
 * that Long.MIN_VALUE is reachable. Before each multiply and subtract it checks that the total
 * cannot pass limit, and at the end it flips the sign unless the text began with '-'; f is g with
 * radix 10.
 */
package j8;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.CharsKt;

abstract class n_2 extends h_2 {
    public static Long f(String string) {
        Intrinsics.checkNotNullParameter(string, "<this>");
        return g(string, 10);
    }

    public static final Long g(String string, int radix) {
        long limit;
        Intrinsics.checkNotNullParameter(string, "<this>");
        CharsKt.checkRadix(radix);
        int length = string.length();
        if (length == 0) {
            return null;
        }
        int index = 0;
        char firstChar = string.charAt(0);
        int comparison = Intrinsics.compare(firstChar, 48);
        boolean negative = false;
        // Overflow bound, recomputed for the actual radix the first time it is passed.
        long multiplyLimit = -256204778801521550L;
        if (comparison < 0) {
            if (length == 1) {
                return null;
            }
            if (firstChar == '-') {
                limit = Long.MIN_VALUE;
                negative = true;
            } else {
                if (firstChar != '+') {
                    return null;
                }
                limit = -9223372036854775807L;
            }
            index = 1;
        } else {
            limit = -9223372036854775807L;
        }
        long result = 0;
        while (index < length) {
            int digit = CharsKt.digitOf(string.charAt(index), radix);
            if (digit < 0) {
                return null;
            }
            if (result < multiplyLimit) {
                if (multiplyLimit != -256204778801521550L) {
                    return null;
                }
                multiplyLimit = limit / radix;
                if (result < multiplyLimit) {
                    return null;
                }
            }
            // Worked example for "-12": limit is Long.MIN_VALUE, the total goes 0, -1, -10, -12,
            // and the leading '-' returns -12 unchanged.
            result *= radix;
            if (result < limit + digit) {
                return null;
            }
            index++;
            result -= digit;
        }
        return negative ? Long.valueOf(result) : Long.valueOf(-result);
    }
}
