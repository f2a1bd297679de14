package de.brilaro.property;

/**
 * A postcondition refused an assignment; the property was rolled back.
 */
public class PostconditionViolationException extends RuntimeException {
    public PostconditionViolationException(String message) {
        super(message);
    }

    public PostconditionViolationException(PropertyRead<?> property, Object value, Predicate<?, ?> predicate, Throwable cause) {
        super("value '" + value + "' of property '" + property.getName() + "' violates postcondition: " + predicate, cause);
    }
}
