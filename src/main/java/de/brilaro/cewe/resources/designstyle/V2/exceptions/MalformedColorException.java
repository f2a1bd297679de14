package de.brilaro.cewe.resources.designstyle.V2.exceptions;

/**
 * A colour is not of the form #rrggbb[,alpha].
 */
public class MalformedColorException extends Exception {

    public MalformedColorException(String message) {
        super(message);
    }

    public MalformedColorException(String message, Throwable cause) {
        super(message, cause);
    }
}
