package de.brilaro.vfs;

/**
 * Failure of a virtual file system operation. Unchecked, so data objects may raise it from
 * methods that declare no throws clause.
 */
public class FileSystemException extends RuntimeException {
    public FileSystemException(String message) {
        super(message);
    }

    public FileSystemException(Throwable cause) {
        super(cause);
    }

    public FileSystemException(String message, Throwable cause) {
        super(message, cause);
    }
}
