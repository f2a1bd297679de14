package std;

/**
 * An unrecoverable failure: a broken contract of the program, not an expected error. It is an
 * {@link Error}, so code catching RuntimeException does not swallow it.
 */
public class Panic extends Error {
    public Panic() {
        super();
    }

    public Panic(String msg) {
        super(msg);
    }

    public Panic(Throwable cause) {
        super(cause);
    }

    public Panic(String msg, Throwable cause) {
        super(msg, cause);
    }
}
