package de.brilaro.core.io;

/**
 * An IO failure caused by another exception.
 */
public class IOException extends java.io.IOException {

    public IOException(String message) {
        super(message);
    }

    public IOException(Throwable cause) {
        super(cause);
    }
}
