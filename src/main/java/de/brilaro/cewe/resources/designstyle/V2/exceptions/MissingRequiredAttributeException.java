package de.brilaro.cewe.resources.designstyle.V2.exceptions;

/**
 * A required attribute is missing.
 */
public class MissingRequiredAttributeException extends Exception {

    public MissingRequiredAttributeException(String message) {
        super(message);
    }

    public MissingRequiredAttributeException(String message, Throwable cause) {
        super(message, cause);
    }
}
