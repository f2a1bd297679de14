package std;

@FunctionalInterface
public interface BinaryFunction<R, A, B> {
    R apply(A a, B b);
}
