package de.brilaro.vfs;

public interface OperationMeta {
    long getLastModified();

    long getBlobSize() throws FileSystemException;
}
