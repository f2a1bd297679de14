package std;

public final class Functions {
    private Functions() {
    }

    @FunctionalInterface
    public interface Function2<R, A, B> {
        R apply(A a, B b);
    }
}
