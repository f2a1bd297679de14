package de.brilaro.cewe.xtci;

/**
 * A checked exception that carries a numeric error code.
 */
public class CodeException extends Exception {

    protected CodeException() {
    }

    public CodeException(String message) {
        super(message);
    }

    public CodeException(String message, Throwable cause) {
        super(message, cause);
    }

    public CodeException(Throwable cause) {
        super(cause);
    }

    public int getErrorcode() {
        return 0;
    }
}
