package de.brilaro.vfs.exception;

/**
 * Raised by a foundation data source (see de.brilaro.vfs.foundation.DataSource).
 */
public class DataSourceAccessDeniedException extends Exception {
    public DataSourceAccessDeniedException(String message) {
        super(message);
    }

    public DataSourceAccessDeniedException(String message, Throwable cause) {
        super(message, cause);
    }
}
