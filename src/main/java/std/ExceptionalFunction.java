package std;

/**
 * A function that may throw a checked exception; the result type comes first.
 */
@FunctionalInterface
public interface ExceptionalFunction<R, A, X extends Exception> {
    R apply(A a) throws X;
}
