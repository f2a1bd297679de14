package de.brilaro.cewe.resources.designstyle.V2.exceptions;

/**
 * A value names no constant of the enum.
 */
public class UnknownEnumException extends Exception {

    public UnknownEnumException(String message) {
        super(message);
    }

    public UnknownEnumException(String message, Throwable cause) {
        super(message, cause);
    }
}
