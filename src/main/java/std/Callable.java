package std;

/**
 * A {@link java.util.concurrent.Callable} that throws no checked exception.
 */
@FunctionalInterface
public interface Callable<V> extends java.util.concurrent.Callable<V> {
    @Override
    V call();
}
