package std.concurrent;

/**
 * A lifetime (e.g. of a screen) that is valid or not; listeners hear of each change.
 */
public interface Scope {
    boolean isValid();

    void addListener(ScopeListener listener);

    @FunctionalInterface
    interface ScopeListener {
        void onScopeChanged(Scope changed);
    }
}
