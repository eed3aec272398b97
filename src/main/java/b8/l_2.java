package b8;

/**
 * A function of one argument.
 */
public interface l_2 {
    Object l(Object value);
}
