package de.brilaro.vfs.exception;

/**
 * Raised by a foundation data source (see de.brilaro.vfs.foundation.DataSource).
 */
public class DataSourceConnectionException extends Exception {
    public DataSourceConnectionException(String message) {
        super(message);
    }

    public DataSourceConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
