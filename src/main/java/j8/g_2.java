package j8;

import java.io.IOException;

abstract class g_2 {
    public static void a(Appendable appendable, Object element, b8.l_2 transform) throws IOException {
        c8.i_2.e(appendable, "<this>");
        // A transform takes precedence over the element's type. A null element reaches
        // Appendable.append as null, which appends "null".
        if (transform != null) {
            appendable.append((CharSequence) transform.l(element));
        } else if (element == null ? true : element instanceof CharSequence) {
            appendable.append((CharSequence) element);
        } else if (element instanceof Character) {
            appendable.append(((Character) element).charValue());
        } else {
            appendable.append(String.valueOf(element));
        }
    }
}
