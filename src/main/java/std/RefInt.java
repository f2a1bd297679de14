package std;

/**
 * A mutable int.
 */
public class RefInt {
    private int mValue;

    public RefInt() {
    }

    public int get() {
        return mValue;
    }

    public int inc() {
        return ++mValue;
    }
}
