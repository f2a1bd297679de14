package de.brilaro.vfs;

/**
 * Base of the file systems whose objects carry data. An object reports the file system it was
 * created for as its context.
 */
public abstract class AbsDataFileSystem implements VirtualFileSystem {
    private boolean mDestroyed;

    @Override
    public VirtualDataObject getRoot() throws FileSystemException {
        return wrap(VFSURI.create(getUID(), "/"));
    }

    @Override
    public <E> E getAbstraction(Class<E> abstraction) throws UnkownAbstractionException, FileSystemException {
        throw new UnkownAbstractionException(this, abstraction);
    }

    @Override
    public <E> boolean hasAbstraction(Class<E> abstraction) {
        return false;
    }

    @Override
    public void destroy() throws Exception {
        mDestroyed = true;
    }

    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }
}
