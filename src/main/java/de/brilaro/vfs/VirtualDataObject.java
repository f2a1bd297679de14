package de.brilaro.vfs;

import java.util.List;

/**
 * A file or container in a {@link VirtualFileSystem}. Further operations are offered as
 * abstractions (the Operation* interfaces) through {@link #getAbstraction(Class)}.
 */
public interface VirtualDataObject {
    List<VirtualDataObject> getChildren() throws FileSystemException;

    String getId();

    VFSURI getURI() throws FileSystemException;

    boolean isContainer() throws FileSystemException;

    VirtualDataObject getParent() throws FileSystemException;

    <E> E getAbstraction(Class<E> abstraction) throws UnkownAbstractionException, FileSystemException;

    <E> boolean hasAbstraction(Class<E> abstraction);

    VirtualFileSystem getContext();

    VirtualDataObject getChild(String id) throws FileSystemException;

    void destroy() throws Exception;

    boolean isDestroyed();
}
