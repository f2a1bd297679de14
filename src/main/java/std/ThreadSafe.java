package std;

/**
 * Marks an implementation whose instances may be used from several threads at once.
 */
public interface ThreadSafe {
}
