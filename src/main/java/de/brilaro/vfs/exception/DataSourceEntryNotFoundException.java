package de.brilaro.vfs.exception;

/**
 * Raised by a foundation data source (see de.brilaro.vfs.foundation.DataSource).
 */
public class DataSourceEntryNotFoundException extends Exception {
    public DataSourceEntryNotFoundException(String message) {
        super(message);
    }

    public DataSourceEntryNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
