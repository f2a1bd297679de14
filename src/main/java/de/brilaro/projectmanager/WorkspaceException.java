package de.brilaro.projectmanager;

/**
 * A workspace of the older project managers could not do what was asked.
 */
public class WorkspaceException extends Exception {
    public WorkspaceException(String message) {
        super(message);
    }

    public WorkspaceException(Throwable cause) {
        super(cause);
    }
}
