package de.brilaro.vfs.foundation;

import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.UnkownAbstractionException;
import de.brilaro.vfs.VirtualDataObject;

import java.util.List;

/**
 * A blob of a VFSFoundation.
 */
class VDOFndFile extends VDOFnD {

    VDOFndFile(VDOFndContainer parent, DSBlob entry) {
        super(parent.getContext(), parent, entry);
    }

    @Override
    public List<VirtualDataObject> getChildren() throws FileSystemException {
        throw new FileSystemException("cannot call on a non-container");
    }

    @Override
    public VirtualDataObject getChild(String id) throws FileSystemException {
        throw new FileSystemException("cannot call on a non-container");
    }

    @Override
    public boolean isContainer() {
        return false;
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
