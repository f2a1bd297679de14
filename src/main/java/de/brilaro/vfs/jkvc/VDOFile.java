/*
 * Presents one stored file as a virtual data object that can be read, written, deleted or handed
 * out as a local file. Reads stream straight from the store. Writes go to a temporary local file
 * that is imported on close; the entry is then reloaded and notifyDataChanged picks the cached
 * copy's new name. getFile keeps a local copy in the tmp folder, named from the content hash, and
 * checks it against the stored MD5, sharing verified hashes across instances through a static set.
 * Most calls go through checkState and throw IllegalStateException once the object is destroyed or
 * deleted.
 */
package de.brilaro.vfs.jkvc;

import de.brilaro.core.io.DelegatedOutputStream;
import de.brilaro.core.io.UtilFile;
import de.brilaro.core.io.UtilHash;
import de.brilaro.vfs.AbsDataObjectStreamFile;
import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.OperationDelete;
import de.brilaro.vfs.OperationLocalFile;
import de.brilaro.vfs.OperationStreamRead;
import de.brilaro.vfs.OperationStreamWrite;
import de.brilaro.vfs.UnkownAbstractionException;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.vfs.VirtualFileSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VDOFile implements VirtualDataObject, OperationLocalFile,
		OperationStreamRead, OperationStreamWrite, OperationDelete {

	private static final boolean DEBUG = true;
	/**
	 * Shared by all instances in this JVM, it holds filesystem UID plus hash for copies already
	 * verified, so a new object for the same content can skip re-hashing while its file exists.
	 */
	private static Set<String> hashCheckCache = Collections
			.synchronizedSet(new HashSet<String>());
	private Logger logger = LoggerFactory.getLogger(getClass());
	private VFS_JKVC parent;
	private KVEntry entry;
	private VFSURI uri;

	public VDOFile(VFS_JKVC parent, KVEntry entry) {
		this.parent = parent;
		this.entry = entry;
		this.uri = VFSURI.create(parent.getUID(), entry.getId());
		// Works out the temporary file name and cache key before any getFile call needs them.
		notifyDataChanged();
	}

	@Override
	public List<VirtualDataObject> getChildren() throws FileSystemException {
		checkState();
		throw new FileSystemException("cannot call on a non-container");
	}

	@Override
	public String getId() {
		checkState();
		// Returns the entry's name, not its full path.
		return entry.getName();
	}

	@Override
	public VFSURI getURI() throws FileSystemException {
		checkState();
		return uri;
	}

	@Override
	public VirtualDataObject getParent() throws FileSystemException {
		checkState();
		if (entry.getParentId() == null) {
			return null;
		}
		return parent
				.wrap(VFSURI.create(parent.getUID(), entry.getParentId()));
	}

	@SuppressWarnings("unchecked")
	@Override
	public <E> E getAbstraction(Class<E> type)
			throws UnkownAbstractionException, FileSystemException {
		checkState();
		if (hasAbstraction(type)) {
			return (E) this;
		}

		throw new UnkownAbstractionException(this, type);
	}

	@Override
	public <E> boolean hasAbstraction(Class<E> type) {
		checkState();
		return type == OperationLocalFile.class
				|| type == OperationStreamRead.class
				|| type == OperationStreamWrite.class
				|| type == OperationDelete.class;
	}

	@Override
	public VirtualFileSystem getContext() {
		checkState();
		return parent;
	}

	@Override
	public VirtualDataObject getChild(String name) throws FileSystemException {
		checkState();
		throw new FileSystemException("cannot call on a non-container");
	}

	public boolean hasChild(String name) throws FileSystemException {
		checkState();
		throw new FileSystemException("cannot call on a non-container");
	}

	public void destroy() throws Exception {
		destroyed = true;
	}

	private boolean destroyed;

	public boolean isDestroyed() {
		return destroyed;
	}

	public OutputStream writeStream() throws IOException {
		checkState();
		// A random name keeps concurrent writers apart from each other and from the hash-named
		// cached copies.
		final File localtmp = new File(parent.getTmp(), UUID.randomUUID()
				.toString());
		FileOutputStream fout = new FileOutputStream(localtmp);

		return new DelegatedOutputStream(fout) {
			private boolean closed;

			@Override
			public void close() throws IOException {
				// Guards against a second close importing again after localtmp has already been
				// deleted.
				if (closed) {
					return;
				}
				closed = true;
				super.close();
				// Import runs only after the local stream is closed, so the full content is on
				// disk when it is hashed and uploaded.
				parent.getManager().importData(entry.getId(), localtmp);
				localtmp.delete();
				tmp = null;
				// Reloading picks up the hash that importData wrote, and notifyDataChanged then
				// points tmp at the file for that hash.
				entry = parent.getEntry(entry.getId());
				notifyDataChanged();
			}
		};
	}

	@Override
	public InputStream readStream() throws IOException {
		checkState();
		// The caller owns the stream and must close it, which also closes the store session.
		return parent.getManager().read(entry.getId());
	}

	@Override
	public File getFile() {
		try {
			ensureTmpFile();
		} catch (IOException e) {
			throw new FileSystemException(e);
		}
		return tmp;
	}

	public String getAbsolutePath() {
		return getFile().getAbsolutePath();
	}

	private void checkState() {
		if (destroyed) {
			throw new IllegalStateException("already destroyed");
		}
	}

	private static final Object TMP_LOCK = new Object();
	private File tmp;
	private boolean hashHasBeenChecked;
	private String cacheKey;

	/**
	 * called whenever content from outside may have changed.
	 */
	protected void notifyDataChanged() {
		String hash = entry.getHash();
		// the temporary filename is derived from the hash and the local name
		if (hash == null) {
			// Without a stored hash, all such objects share a single file called "empty" in the
			// tmp folder, created if missing, and ensureTmpFile leaves it as it is.
			tmp = new File(parent.getTmp(), "empty");
			try {
				tmp.createNewFile();
			} catch (IOException e) {
				throw new FileSystemException(e);
			}
			return;
		}
		hash = hash.toLowerCase();
		hashHasBeenChecked = false;
		// For hash h and name "report.txt", the file name is the MD5 of h + "report.txt" followed
		// by "..bin", so the same content under another name gets its own file.
		String tmpName = UtilHash.getMD5(hash + getId()) + "..bin";
		tmp = new File(parent.getTmp(), tmpName);
		// The key combines the filesystem UID with the stored hash, so equal content in another
		// filesystem is verified on its own.
		cacheKey = getContext().getUID() + entry.getHash();
		if (hashCheckCache.contains(cacheKey)) {
			hashHasBeenChecked = true;
		}
	}

	/**
	 * Makes sure the temporary file exists and matches the stored hash,
	 * rewriting it from the stored content if it does not.
	 * 
	 * @throws IOException
	 */
	private void ensureTmpFile() throws IOException {
		boolean exists = tmp.exists();
		// Fast path without the lock: once a hash has been verified and the file still exists, the
		// copy is used without being read again.
		if (hashHasBeenChecked && exists) {
			return; // no need to recheck
		}
		// A null hash means the shared empty file from notifyDataChanged, which needs no check.
		if (entry.getHash() == null) {
			return;
		}
		// Checking and rewriting happen under a lock shared by all instances, so concurrent getFile
		// calls do not write the same file at once.
		synchronized (TMP_LOCK) {
			logger.debug("validating hash...");
			// The comparison uses equals against the stored digest, so the computed value must
			// match what UtilHash.getMD5 produced at import, including letter case.
			String calculatedHash = tmp.exists() ? getHash(tmp) : null;
			if (entry.getHash().equals(calculatedHash)) {
				logger.debug("hash is ok");
				hashHasBeenChecked = true;
				hashCheckCache.add(cacheKey);
				return; // hash is ok, seems we are done
			}
			logger.debug("redeploying...");
			// When the file is missing or differs, the stored content is copied over tmp and
			// replaces whatever was there.
			InputStream in = readStream();
			try {
				UtilFile.transfer(in, tmp);
			} catch (IOException e) {
				throw new FileSystemException(e);
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					throw new FileSystemException(e);
				}
			}
			// The rewritten copy is hashed again; a mismatch means the stored content differs from
			// its recorded hash, and both values go into the IllegalStateException.
			String nh = getHash(tmp);
			if (!entry.getHash().equals(nh)) {
				// we should not be here...
				throw new IllegalStateException("have written file to " + tmp
						+ " and expected " + entry.getHash()
						+ " but calculated " + nh + " uri=" + getURI());
			}
			hashCheckCache.add(cacheKey);
			hashHasBeenChecked = true;
			logger.debug("deploy successful");
		}
	}

	/**
	 * Hash type used to verify the temporary file.
	 */
	private final AbsDataObjectStreamFile.HashType hashType = AbsDataObjectStreamFile.HashType.MD5;

	/**
	 * returns the hash of the file which corresponds to the internal hash type.
	 * 
	 * @see #hashType
	 * @param file
	 * @return
	 */
	private String getHash(File file) {
		// The digest chosen here must be the one importData records, which is MD5; otherwise no
		// local copy would ever verify.
		switch (hashType) {
		case MD5:
			return UtilHash.getMD5(file);
		case SHA256:
			return UtilHash.getSHA_256(file);
		default:
			throw new InternalError();
		}
	}

	@Override
	public boolean isContainer() throws FileSystemException {
		return false;
	}

	@Override
	public void delete() throws FileSystemException {
		parent.getManager().delete(entry.getId());
		// From here on, calls that go through checkState throw IllegalStateException.
		destroyed = true;
	}

}
