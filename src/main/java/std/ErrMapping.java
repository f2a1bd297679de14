package std;

/**
 * Maps an error to another one, or to null when it does not apply.
 */
@FunctionalInterface
public interface ErrMapping {
    Err<?> map(Err<?> err);
}
