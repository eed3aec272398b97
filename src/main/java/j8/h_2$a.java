package j8;

/**
 * Identity line function. Its single instance n is what h_2.b returns for an empty indent.
 */
final class h_2$a extends c8.j_2 implements b8.l_2 {
    public static final h_2$a n = new h_2$a();

    h_2$a() {
        super(1);
    }

    public final String a(String line) {
        c8.i_2.e(line, "line");
        return line;
    }

    @Override
    public Object l(Object value) {
        return a((String) value);
    }
}
