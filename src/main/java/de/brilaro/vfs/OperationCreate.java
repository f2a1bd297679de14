package de.brilaro.vfs;

public interface OperationCreate {
    VirtualDataObject createChild(String id, boolean container) throws FileSystemException;
}
