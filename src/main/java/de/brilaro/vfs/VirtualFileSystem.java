package de.brilaro.vfs;

/**
 * A tree of {@link VirtualDataObject}s addressed by {@link VFSURI}s carrying this file system's
 * uid.
 */
public interface VirtualFileSystem {
    VirtualDataObject wrap(VFSURI uri) throws FileSystemException;

    VirtualDataObject getRoot() throws FileSystemException;

    String getUID();

    /**
     * File systems offer no abstractions of their own unless they say so.
     */
    default <E> E getAbstraction(Class<E> abstraction) throws UnkownAbstractionException, FileSystemException {
        throw new UnkownAbstractionException(this, abstraction);
    }

    default <E> boolean hasAbstraction(Class<E> abstraction) {
        return false;
    }

    void destroy() throws Exception;

    boolean isDestroyed();
}
