package de.brilaro.core.concurrent;

/**
 * A {@link ListenableFuture} whose outcome is set from outside.
 */
public class SettableFuture<V> extends ListenableFutureTask<Void, V> {

    private SettableFuture() {
        super(() -> {
            throw new IllegalStateException("a SettableFuture is not run");
        });
    }

    public static <V> SettableFuture<V> create() {
        return new SettableFuture<>();
    }

    /**
     * Completes the future with the value; ignored if it is already done.
     */
    @Override
    public void set(V value) {
        super.set(value);
    }

    /**
     * Fails the future with the throwable; ignored if it is already done.
     */
    @Override
    public void setException(Throwable t) {
        super.setException(t);
    }
}
