/*
 * Holds one file or folder record in memory and maps it onto the store fields "parentId", "dir",
 * "size", "name", "hash" and "children". load reads a record by id, and save merges the fields
 * back. rebuildCache derives childNames from childIds, and getIdForName needs the two lists to
 * stay aligned by position. A folder's children are stored as a single UTF-8 byte field of ids
 * joined by ':'.
 */
package de.brilaro.vfs.jkvc;

import de.brilaro.core.collections.Collections;
import de.brilaro.core.text.UtilText;
import de.brilaro.jkvc.Entry;
import de.brilaro.jkvc.Result;
import de.brilaro.jkvc.Session;
import de.brilaro.jkvc.SessionManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * An entry, representing both nodes, files and directories.
 */
class KVEntry {

	private String id;
	private boolean folder;
	private String name;
	private String parentId;
	private List<String> childIds;
	private long size;
	private List<String> childNames;
	private String hash;

	/**
	 * Instances come only from createDetached or load.
	 */
	private KVEntry() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public List<String> getChildIds() {
		return childIds;
	}

	public void setChildIds(List<String> childIds) {
		this.childIds = childIds;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public List<String> getChildNames() {
		return childNames;
	}

	/**
	 * Looks the name up by position, which works only while childNames and childIds are parallel,
	 * as rebuildCache leaves them. A name that is not present gives index -1, and get then throws
	 * IndexOutOfBoundsException.
	 */
	public String getIdForName(String name) {
		int idx = childNames.indexOf(name);
		return childIds.get(idx);
	}

	static KVEntry createDetached() {
		return new KVEntry();
	}

	static KVEntry load(String alias, String id) {
		Session session = SessionManager.createSession(alias);
		try {
			Result r = session.get(id);
			// A missing record yields null, and VFS_JKVC relies on this to decide whether the root
			// still has to be created.
			if (r == null) {
				return null;
			}
			KVEntry e = new KVEntry();
			e.id = id;
			e.parentId = r.getString("parentId");
			e.folder = r.getBoolean("dir");
			e.size = r.getLong("size");
			e.name = r.getString("name");
			e.hash = r.getString("hash");
			// Only folders read the children field; for files childIds stays null until
			// rebuildCache swaps in an empty list.
			if (e.folder) {
				e.childIds = explode(r.getBytes("children"));
			}
			e.rebuildCache();
			return e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			session.close();
		}
	}

	void save(String alias) {
		Session session = SessionManager.createSession(alias);
		try {
			Entry e = new Entry();
			e.setString("parentId", parentId);
			e.setBoolean("dir", folder);
			e.setLong("size", size);
			e.setString("name", name);
			e.setString("hash", hash);
			// Files, and folders without a list, write no children field.
			if (folder && childIds != null) {
				byte[] data = implode(childIds);
				e.setBytes("children", data, 0, data.length);
			}
			session.merge(id, e);
		} finally {
			session.close();
		}
	}

	private static List<String> explode(byte[] bytes) {
		if (bytes == null) {
			return new ArrayList<String>();
		}
		try {
			return Collections.asList(UtilText.split(
					new String(bytes, "UTF-8"), ':'));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private static byte[] implode(List<String> childIds) {
		StringBuilder sb = new StringBuilder();
		// Each id is followed by the separator, so ["/a", "/b"] becomes "/a:/b:".
		for (String s : childIds) {
			sb.append(s);
			sb.append(':');
		}
		try {
			return sb.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	/**
	 * Keep cached replicas from the raw data in a nice and readable format.
	 */
	public void rebuildCache() {
		this.childNames = new ArrayList<String>();
		if (this.childIds != null) {
			for (String s : childIds) {
				// The name is the text after the last slash, so "/docs/a.txt" gives "a.txt"; an id
				// without a slash is kept whole, because lastIndexOf returns -1 and the substring
				// starts at 0.
				String name = s.substring(s.lastIndexOf('/') + 1);
				childNames.add(name);
			}
		}else{
			// A null list is replaced with an empty one, so callers such as createChild can add to
			// it without a null check.
			this.childIds = new ArrayList<String>();
		}
	}
}
