package de.brilaro.cewe.resources.designstyle.V2.exceptions;

/**
 * A length attribute is not a non-negative number.
 */
public class InvalidLengthException extends Exception {

    public InvalidLengthException(String message) {
        super(message);
    }

    public InvalidLengthException(String message, Throwable cause) {
        super(message, cause);
    }
}
