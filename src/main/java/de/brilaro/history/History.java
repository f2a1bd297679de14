package de.brilaro.history;

import java.util.List;

/**
 * An undo history of versions of an object.
 */
public interface History {

    /**
     * Stores a version as the current one; versions after the current one are dropped.
     */
    HistoryDescriptor pushVersion(Object item, String extra) throws HistoryException;

    Object readVersion(HistoryDescriptor desc) throws HistoryException;

    List<HistoryDescriptor> getVersions() throws HistoryException;

    /**
     * @return the current version, or null if there is none
     */
    HistoryDescriptor getCurrent() throws HistoryException;

    /**
     * @return the version before the current one, which becomes current, or null if there is none
     */
    HistoryDescriptor undo() throws HistoryException;

    /**
     * @return the version after the current one, which becomes current, or null if there is none
     */
    HistoryDescriptor redo() throws HistoryException;

    boolean canUndo() throws HistoryException;

    boolean canRedo() throws HistoryException;

    /**
     * @return how many versions are kept
     */
    long getSize() throws HistoryException;
}
