package c8;

/**
 * Base of the function objects; arity is the number of arguments the function takes.
 */
public abstract class j_2 {
    private final int arity;

    public j_2(int arity) {
        this.arity = arity;
    }
}
