package de.brilaro.cewe.printcreative;

/**
 * A request the creative print document cannot fulfil (unknown group, article id not per group).
 */
public class ValidationException extends RuntimeException {
    public ValidationException(String message) {
        super(message);
    }
}
