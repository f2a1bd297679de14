package de.brilaro.cewe.cmp.exceptions;

/**
 * Base of the checked exceptions the cloud client throws.
 */
public class CMPException extends Exception {

    public CMPException() {
        super();
    }

    public CMPException(String message) {
        super(message);
    }

    public CMPException(Throwable cause) {
        super(cause);
    }

    public CMPException(String message, Throwable cause) {
        super(message, cause);
    }
}
