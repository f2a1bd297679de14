package de.brilaro.vfs.foundation;

import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.UnkownAbstractionException;
import de.brilaro.vfs.VirtualDataObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A container of a VFSFoundation. Its children are taken from the entry when it was resolved with
 * them, else read from the data source once and kept until clearChildren.
 */
class VDOFndContainer extends VDOFnD {
    private List<VirtualDataObject> mChildren;

    VDOFndContainer(VFSFoundation vfsFoundation, VDOFndContainer parent, DSContainer entry) {
        super(vfsFoundation, parent, entry);
    }

    synchronized void clearChildren() {
        mChildren = null;
    }

    @Override
    public synchronized List<VirtualDataObject> getChildren() throws FileSystemException {
        checkDestroyed();
        if (mChildren == null) {
            DSEntry entry = getEntry();
            if (!(entry instanceof DSContainerWithChildren)) {
                entry = mVFS.handleDataSourceAction(entry, AuthenticationContext.Action.READ,
                        ds -> ds.resolve(getEntry().getPath()));
                mVFS.getCache().putEntry(mVFS.getCurrentDeltaToken(), entry);
            } else {
                visitedCache(entry);
            }
            List<VirtualDataObject> children = new ArrayList<>();
            if (entry instanceof DSContainerWithChildren) {
                for (DSEntry child : ((DSContainerWithChildren) entry).getChildren()) {
                    mVFS.getCache().putEntry(mVFS.getCurrentDeltaToken(), child);
                    children.add(convertEntry(this, child));
                }
            }
            mChildren = children;
        }
        return new ArrayList<>(mChildren);
    }

    @Override
    public VirtualDataObject getChild(String id) throws FileSystemException {
        for (VirtualDataObject child : getChildren()) {
            if (child.getId().equals(id)) {
                return child;
            }
        }
        return null;
    }

    @Override
    public boolean isContainer() {
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <E> E getAbstraction(Class<E> abstraction) throws UnkownAbstractionException, FileSystemException {
        if (abstraction.isInstance(this)) {
            return (E) this;
        }
        throw new UnkownAbstractionException(this, abstraction);
    }

    @Override
    public <E> boolean hasAbstraction(Class<E> abstraction) {
        return abstraction.isInstance(this);
    }
}
