package de.brilaro.history;

/**
 * A history operation failed.
 */
public class HistoryException extends RuntimeException {

    public HistoryException(String message) {
        super(message);
    }

    public HistoryException(Throwable cause) {
        super(cause);
    }
}
