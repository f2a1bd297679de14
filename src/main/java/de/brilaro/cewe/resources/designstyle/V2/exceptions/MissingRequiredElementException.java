package de.brilaro.cewe.resources.designstyle.V2.exceptions;

/**
 * A required child element is missing.
 */
public class MissingRequiredElementException extends Exception {

    public MissingRequiredElementException(String message) {
        super(message);
    }

    public MissingRequiredElementException(String message, Throwable cause) {
        super(message, cause);
    }
}
