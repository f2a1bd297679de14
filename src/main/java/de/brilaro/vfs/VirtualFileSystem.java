package de.brilaro.vfs;

/**
 * A tree of {@link VirtualDataObject}s addressed by {@link VFSURI}s carrying this file system's
 * uid.
 */
public interface VirtualFileSystem {
    VirtualDataObject wrap(VFSURI uri) throws FileSystemException;

    VirtualDataObject getRoot() throws FileSystemException;

    String getUID();

    <E> E getAbstraction(Class<E> abstraction) throws UnkownAbstractionException, FileSystemException;

    <E> boolean hasAbstraction(Class<E> abstraction);

    void destroy() throws Exception;

    boolean isDestroyed();
}
