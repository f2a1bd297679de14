package de.brilaro.cewe.app;

/**
 * A module could not be created; the start of the modules stops.
 */
public class CriticalModuleException extends Exception {

    public CriticalModuleException(String message) {
        super(message);
    }

    public CriticalModuleException(Throwable cause) {
        super(cause);
    }

    public CriticalModuleException(String message, Throwable cause) {
        super(message, cause);
    }
}
