/*
 * Keeps a tree of file and folder records in one JKVC store named by alias, where each record's id
 * is its full path and each folder lists its children's ids. createRoot seeds the "/" folder,
 * createChild and delete keep the parent listings in step, and importData and read store and fetch
 * a file's content under the "blob" field with its MD5 under "hash". Each call opens its own
 * session; read leaves its session open until the returned stream is closed.
 */
package de.brilaro.vfs.jkvc;

import de.brilaro.core.io.DelegatedInputStream;
import de.brilaro.core.io.UtilHash;
import de.brilaro.jkvc.Entry;
import de.brilaro.jkvc.Result;
import de.brilaro.jkvc.Session;
import de.brilaro.jkvc.SessionManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

public class KVCManager {
	private final String alias;

	/**
	 * Creates a new manager operating on the specified alias name. The expected
	 * schema in the JKVC-Project will not be setup.
	 * 
	 * @param alias
	 */
	public KVCManager(String alias){
		this.alias = alias;
	}

	public void createRoot() {
		KVEntry e = KVEntry.createDetached();
		e.setChildIds(new ArrayList<String>());
		e.setId("/");
		e.setFolder(true);
		e.setName("/");
		e.save(alias);
	}

	public KVEntry createChild(KVEntry parent, String name, boolean dir) {
		// The child id is the parent path plus the name, with a slash added only when missing: "/"
		// with "docs" gives "/docs", and "/docs" with "a.txt" gives "/docs/a.txt".
		String childId = (parent.getId().endsWith("/") ? parent.getId()
				: parent.getId() + "/") + name;
		parent.getChildIds().add(childId);

		KVEntry child = KVEntry.createDetached();
		child.setName(name);
		child.setId(childId);
		child.setFolder(dir);
		child.setParentId(parent.getId());

		// The child is stored before the parent whose list now names it, and rebuildCache then
		// refreshes both name lists so getIdForName can resolve the new child.
		child.save(alias);
		parent.save(alias);
		parent.rebuildCache();
		child.rebuildCache();
		return child;
	}

	public KVEntry get(String id) {
		return KVEntry.load(alias, id);
	}

	public InputStream read(String id) {
		final Session session = SessionManager.createSession(alias);
		try {
			Result result = session.get(id);
			InputStream stream = result.getBinaryStream("blob");
			if (stream == null) {
				LoggerFactory.getLogger(getClass()).warn(
						"no stream data for {}", id);
				return new ByteArrayInputStream(new byte[0]);
			}
			// The session has to outlive this method, so it is closed together with the returned
			// stream; callers must close that stream.
			return new DelegatedInputStream(stream) {
				@Override
				public void close() throws IOException {
					super.close();
					session.close();
				}
			};
		} catch (Exception e) {
			session.close();
			throw new RuntimeException(e);
		}
	}

	public void importData(String id, File tmpFile) throws IOException {
		// The digest is taken from the local file before upload and stored beside the blob;
		// VDOFile later checks its local copy against this value.
		String hash = UtilHash.getMD5(tmpFile);
		FileInputStream in = new FileInputStream(tmpFile);
		try {
			final Session session = SessionManager.createSession(alias);
			try {
				Entry e = new Entry();
				e.setBinaryStream("blob", in);
				e.setString("hash", hash);
				session.merge(id, e);
			} finally {
				session.close();
			}
		} finally {
			in.close();
		}
	}

	public void delete(String id) {
		KVEntry entry = get(id);
		KVEntry parent = get(entry.getParentId());
		parent.getChildIds().remove(entry.getId());
		// The parent is unlinked and saved before any record is removed, so its listing no longer
		// names the entry while the subtree is being deleted.
		parent.save(alias);

		List<String> idsToDelete = new ArrayList<String>();
		final Session session = SessionManager.createSession(alias);
		try {
			collectChildIds(idsToDelete, entry, session);
			session.remove(id);
			for (String s : idsToDelete) {
				session.remove(s);
			}
		} finally {
			session.close();
		}
	}

	/**
	 * Walks the subtree depth first and adds each id after its own descendants, so deleting "/a"
	 * with folder "/a/b" holding "/a/b/c" collects ["/a/b/c", "/a/b"].
	 */
	private void collectChildIds(List<String> idsToDelete, KVEntry entry,
			Session session) {
		for (String s : entry.getChildIds()) {
			KVEntry c = get(s);
			if (c.isFolder()) {
				collectChildIds(idsToDelete, c, session);
			}
			idsToDelete.add(s);
		}
	}
}
