package de.brilaro.property;

/**
 * An assignment was rejected by an interceptor or the defined range; the value is unchanged.
 */
public class OutOfRangeException extends RuntimeException {
    public OutOfRangeException(String message) {
        super(message);
    }
}
