package std;

/**
 * A function; the result type comes first.
 */
@FunctionalInterface
public interface Function<R, A> {
    R apply(A a);
}
