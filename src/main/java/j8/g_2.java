/*
 * Appends one element to an Appendable: the transform's result when a transform is given,
 * otherwise the element itself if it is a CharSequence or null, a Character as a single char, and
 * anything else as its String.valueOf text.
 */
package j8;

import java.io.IOException;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

abstract class g_2 {
    public static void a(Appendable appendable, Object element, Function1 transform) throws IOException {
        Intrinsics.checkNotNullParameter(appendable, "<this>");
        if (transform != null) {
            appendable.append((CharSequence) transform.invoke(element));
        } else if (element == null ? true : element instanceof CharSequence) {
            appendable.append((CharSequence) element);
        } else if (element instanceof Character) {
            appendable.append(((Character) element).charValue());
        } else {
            appendable.append(String.valueOf(element));
        }
    }
}
