/*
 * Presents one stored folder as a virtual data object that lists, looks up, creates and deletes
 * children. Each lookup first reloads the folder's entry through hasChild, so name checks and id
 * resolution use the stored child list rather than the copy held since construction. Children are
 * returned as VDOFolder or VDOFile according to the stored folder flag. Only OperationCreate and
 * OperationDelete are offered as abstractions.
 */
package de.brilaro.vfs.jkvc;

import de.brilaro.core.collections.LazyImmutableAdapterList;
import de.brilaro.core.collections.ListAdapter;
import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.OperationCreate;
import de.brilaro.vfs.OperationDelete;
import de.brilaro.vfs.UnkownAbstractionException;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.vfs.VirtualFileSystem;

import java.util.ArrayList;
import java.util.List;

public class VDOFolder implements VirtualDataObject, OperationCreate, OperationDelete{

	private VFS_JKVC parent;
	private KVEntry entry;
	private VFSURI uri;

	public VDOFolder(VFS_JKVC parent, KVEntry entry) {
		this.parent=parent;
		this.entry=entry;
		this.uri =VFSURI.create(parent.getUID(), entry.getId());
	}

	@Override
	public List<VirtualDataObject> getChildren()
			throws FileSystemException {
		// getCount and get use the child names as last loaded, taken once when the list is created.
		// Each get still reloads the entry through getChild, so a child removed since gives null.
		final List<String> childNames = new ArrayList<String>(entry.getChildNames());
		return new LazyImmutableAdapterList<VirtualDataObject>(new ListAdapter<VirtualDataObject>() {

			@Override
			public int getCount() {
				return childNames.size();
			}

			@Override
			public VirtualDataObject get(int index) {
				String childname = childNames.get(index);
				return getChild(childname); 
			}

			@Override
			public void close() {
			}
		});
	}

	@Override
	public String getId() {
		return entry.getName();
	}

	@Override
	public VFSURI getURI() throws FileSystemException {
		return uri;
	}

	@Override
	public VirtualDataObject getParent() throws FileSystemException {
		if(entry.getParentId()==null){
			return null;
		}
		return parent.wrap(VFSURI.create(parent.getUID(), entry.getParentId()));
	}

	@SuppressWarnings("unchecked")
	@Override
	public <E> E getAbstraction(Class<E> type)
			throws UnkownAbstractionException, FileSystemException {
		if(!hasAbstraction(type)){
			throw new UnkownAbstractionException(this,type);
		}
		return (E) this;
	}

	@Override
	public <E> boolean hasAbstraction(Class<E> type) {
		return (type == OperationCreate.class || 
				OperationDelete.class==type);
	}

	@Override
	public VirtualFileSystem getContext() {
		return parent;
	}

	@Override
	public VirtualDataObject getChild(String name)
			throws FileSystemException {
		if(!hasChild(name)){
			return null;
		}
		// hasChild has just reloaded entry, so getIdForName resolves against fresh, aligned name
		// and id lists.
		KVEntry e = parent.getManager().get(entry.getIdForName(name));
		if(e.isFolder()){
			return new VDOFolder(parent, e);
		}
		return new VDOFile(parent, e);
	}

	/**
	 * Has a side effect: the held entry is replaced with the stored one, and getChild and
	 * createChild both depend on that refresh.
	 */
	public boolean hasChild(String name) throws FileSystemException {
		// cache could be unusable, revalidate
		entry=parent.getManager().get(entry.getId());
		return entry.getChildNames().contains(name);
	}

	@Override
	public VirtualDataObject createChild(String name, boolean isFolder)
			throws FileSystemException {
		// Names must be unique within a folder. The check also refreshes entry, so
		// manager.createChild appends to the current child list rather than one that lacks
		// children added since this object was built.
		if(hasChild(name)){
			throw new FileSystemException("already has a child "+name);
		}
		KVEntry e = parent.getManager().createChild(entry, name, isFolder);
		if(e.isFolder()){
			return new VDOFolder(parent, e);
		}
		return new VDOFile(parent, e);
	}

	public void destroy() throws Exception {
		
	}

	public boolean isDestroyed() {
		return false;
	}

	@Override
	public boolean isContainer() throws FileSystemException {
		return true;
	}

	@Override
	public void delete() throws FileSystemException {
		// Removes this folder's record and every descendant found through the stored child lists,
		// and unlinks the folder from its parent.
		parent.getManager().delete(entry.getId());
	}


}
