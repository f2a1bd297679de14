package de.brilaro.cewe.resources;

/**
 * A resource asked for by id (layout, template, style) is not in the resource set.
 */
public class EntityNotFoundException extends Exception {

    public EntityNotFoundException(String message) {
        super(message);
    }

    public EntityNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
