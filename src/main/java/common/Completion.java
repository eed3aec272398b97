package common;

/**
 * The single value returned by completion callbacks that have nothing to report.
 */
public final class Completion {
    public static final Completion INSTANCE = new Completion();

    private Completion() {
    }
}
