package de.brilaro.android.core.ui.lifecycle;

/**
 * Thrown while building a user interface state that cannot be shown; the switch to it is dropped.
 */
public class SwitchingException extends Exception {

    public SwitchingException(String message) {
        super(message);
    }

    public SwitchingException(String message, Throwable cause) {
        super(message, cause);
    }

    public SwitchingException(Throwable cause) {
        super(cause);
    }
}
