package de.brilaro.vfs.exception;

/**
 * Raised by a foundation data source (see de.brilaro.vfs.foundation.DataSource).
 */
public class DataSourceServiceException extends Exception {
    public DataSourceServiceException(String message) {
        super(message);
    }

    public DataSourceServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
