package std;

public interface Hashable {
    void hash(HashCalculator calculator);
}
