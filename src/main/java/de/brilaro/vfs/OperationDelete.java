package de.brilaro.vfs;

public interface OperationDelete {
    void delete() throws FileSystemException;
}
