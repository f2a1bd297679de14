package de.brilaro.cewe.resources.designstyle.V2.exceptions;

/**
 * A by-name reference names no element of the style.
 */
public class InvalidReferenceException extends Exception {

    public InvalidReferenceException(String message) {
        super(message);
    }

    public InvalidReferenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
