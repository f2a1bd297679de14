package de.brilaro.core.io;

/**
 * An IO operation took too long.
 */
public class TimeoutException extends java.io.IOException {

    public TimeoutException(String message) {
        super(message);
    }
}
