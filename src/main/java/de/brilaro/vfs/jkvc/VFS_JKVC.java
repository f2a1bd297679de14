package de.brilaro.vfs.jkvc;

import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.UnkownAbstractionException;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.vfs.VirtualFileSystem;

import java.io.File;

/**
 * A {@link VirtualFileSystem} implementation, based on the JKVC project. 
 */
public class VFS_JKVC implements VirtualFileSystem{

	private final KVCManager manager;
	private final String id;
	private File tmpFolder;

	/**
	 * Creates a new instance for the given id and alias.
	 * @param id
	 * @param alias for the JKVC instance.
	 * @param tmp folder for temporary files. The VFS has to have write permission to this folder.
	 */
	public VFS_JKVC(String id, String alias,File tmp) {
		this.id=id;
		this.manager=new KVCManager(alias);
		this.tmpFolder=tmp;
		// The mkdirs result is not used. Checking existence instead also accepts a folder that is
		// already there.
		tmpFolder.mkdirs();
		if(!tmpFolder.exists()){
			throw new IllegalStateException("cannot access "+tmpFolder);
		}
		// The first use of an empty alias creates the root "/", so getRoot can find it.
		if(manager.get("/")==null){
			manager.createRoot();
		}
	}

	@Override
	public VirtualDataObject wrap(VFSURI uri) throws FileSystemException {
		if(uri==null){
			return null;
		}
		String path=uri.getPath();
		// The URI path is the store key as is, so it must be a full id such as "/a/b".
		KVEntry e = manager.get(path);
		if(e==null){
			// Unlike getEntry, a missing key throws here instead of returning null.
			throw new FileSystemException("no resource found for "+uri);
		}
		if(e.isFolder()){
			return new VDOFolder(this, e);
		}
		return new VDOFile(this, e);
	}

	@Override
	public VirtualDataObject getRoot() throws FileSystemException {
		return wrap(VFSURI.create(getUID(), "/"));
	}

	@Override
	public String getUID() {
		return id;
	}
	
	public void destroy() throws Exception {
	}

	/**
	 * Returns the entry for the given id
	 * @param id
	 * @return returns null if there is no entry found.
	 */
	KVEntry getEntry(String id) {
		return manager.get(id);
	}

	/**
	 * Returns the temporary folder
	 * @return
	 */
	File getTmp() {
		return tmpFolder;
	}

	/**
	 * Returns the main manager used by this instance. Use this object with care.
	 * @return
	 */
	KVCManager getManager() {
		return manager;
	}

	public <E> E getAbstraction(Class<E> type)
			throws UnkownAbstractionException, FileSystemException {
		// no extra abstractions supported
		return null;
	}

	public <E> boolean hasAbstraction(Class<E> type) {
		return false;
	}

	public boolean isDestroyed() {
		return false;
	}
}
