package de.brilaro.vfs;

public interface AbstractionRefresh {
    /**
     * Reads the object again from its source and returns the fresh object.
     */
    VirtualDataObject refresh() throws FileSystemException;
}
