package std;

@FunctionalInterface
public interface Procedure<A> {
    void apply(A a);
}
