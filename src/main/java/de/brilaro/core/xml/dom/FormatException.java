package de.brilaro.core.xml.dom;

/**
 * A value in an XML document has not the expected form.
 */
public class FormatException extends Exception {

    public FormatException(String message) {
        super(message);
    }

    public FormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
