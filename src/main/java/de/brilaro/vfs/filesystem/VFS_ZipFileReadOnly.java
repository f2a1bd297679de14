/*
 * Exposes a zip archive as a read-only tree of nodes. The constructor opens the archive and
 * indexes each entry by path, together with each directory that an entry's path implies. wrap and
 * getRoot look nodes up in that index. All nodes read from the same open ZipFile until destroy
 * closes it.
 */
package de.brilaro.vfs.filesystem;

import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.OperationMeta;
import de.brilaro.vfs.OperationStreamRead;
import de.brilaro.vfs.UnkownAbstractionException;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.vfs.VirtualFileSystem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Wraps a zip file as a read-only virtual file system.
 */
public class VFS_ZipFileReadOnly implements VirtualFileSystem {
    private ZipFile zip;
    private boolean destroyed;
    private String uid;

    /**
     * Maps each path inside the zip file to its entry, so that a vfs uri can be wrapped quickly.
     */
    private Map<String, VDO_Entry> parentsChildren;

    /**
     * If indexing fails, the archive is closed before the error is rethrown, so a failed
     * constructor leaves no file open.
     */
    public VFS_ZipFileReadOnly(String uid, File zipFile) throws ZipException, IOException {
        zip = new ZipFile(zipFile);
        this.uid = uid;
        try {
            parentsChildren = parseZip(zip);
        } catch (Throwable t) {
            zip.close();
            throw t;
        }

    }

    @Override
    public VDO_Entry wrap(VFSURI vfsuri) throws FileSystemException {
        if (vfsuri == null) {
            return null;
        }

        if (!vfsuri.getUID().equals(uid)) {
            throw new FileSystemException("uri not supported: " + vfsuri);
        }

        VDO_Entry entry = parentsChildren.get(vfsuri.getPath());
        if (entry == null) {
            throw new FileSystemException("no entry for this uri " + vfsuri);
        }

        return entry;
    }

    /**
     * Closes the archive that every node reads from, so readStream calls after this go to a closed
     * ZipFile.
     */
    public void destroy() throws Exception {
        zip.close();
        destroyed = true;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public VirtualDataObject getRoot() throws FileSystemException {
        // An archive with no entries never gets a "/" node, so its constructor fails in parseZip.
        return wrap(VFSURI.create(getUID(), "/"));
    }

    @Override
    public String getUID() {
        return uid;
    }


    /**
     * Strips at most one leading and one trailing slash; null and one-character strings, including
     * "/", come back unchanged. For example "/a/b/" becomes "a/b" and "dir/" becomes "dir".
     */
    private static String removeSlashes(String p) {
        if (p == null || p.length() == 1) {
            return p;
        }

        boolean startSlash = p.charAt(0) == '/';
        boolean endSlash = p.charAt(p.length() - 1) == '/';
        return p.substring(startSlash ? 1 : 0, endSlash ? p.length() - 1 : p.length());
    }

    /**
     * For each entry, walks upward from its parent directory. At each level it creates any missing
     * directory node and links the child to it, stopping when a parent already holds the child or
     * when "/" is reached. Example: for "a/b/c.txt", "/a/b" is created and gets c.txt, then "/a"
     * is created and gets b, then "/" is created and gets a. A later "a/d.txt" adds d.txt to "/a"
     * and stops at "/", which already holds a.
     */
    private Map<String, VDO_Entry> parseZip(ZipFile zipFile) {
        Map<String, VDO_Entry> index = new HashMap<>();

        Enumeration<? extends ZipEntry> itr = zipFile.entries();
        while (itr.hasMoreElements()) {
            ZipEntry entry = itr.nextElement();
            String fullName = entry.getName();
            File file = new File(fullName);
            String parentPath = file.getParent();
            if (parentPath == null) {
                parentPath = "/";
            } else if (parentPath.length() != 1 && parentPath.charAt(0) != '/') {
                parentPath = "/" + parentPath;
            }

            VDO_Entry currEntry = new VDO_Entry(fullName, entry.isDirectory());
            currEntry.entry = entry;
            VDO_Entry child = currEntry;

            // The second test checks the original entry's id; if its parent already holds that
            // name, for example a directory entry whose directory was already implied, the entry
            // is not indexed.
            while (!index.containsKey(parentPath) || !index.get(parentPath).hasChild(currEntry.getId())) {
                if (!index.containsKey(parentPath)) {
                    index.put(parentPath, new VDO_Entry(parentPath, true));
                }
                VDO_Entry parent = index.get(parentPath);

                if (parent.hasChild(child.id)) {
                    // already known: just link it to its parent
                    parent.getChild(child.id).parent = parent;
                    break;
                } else {
                    parent.children.add(child);
                    child.parent = parent;
                    index.put(child.getURI().getPath(), child);
                }

                // was root?
                if (parentPath.equals("/")) {
                    break;
                }

                // continue with the next parent directory
                parentPath = new File(parentPath).getParent();
                if (parentPath == null) {
                    parentPath = "/";
                }
                // The parent just handled becomes the child to attach one level up.
                child = parent;

            }
        }


        // ensure the root is existing
        if (!index.containsKey("/")) {
            // An archive with no entries ends up here.
            throw new NotYetImplementedException("implement the root to first-child-hierarchy builder");
        }

        return index;
    }

    /**
     * The file system object itself reports no abstractions.
     */
    public <E> E getAbstraction(Class<E> aClass) throws UnkownAbstractionException, FileSystemException {
        return null;
    }

    public <E> boolean hasAbstraction(Class<E> aClass) {
        return false;
    }


    /**
     * A node for either a zip entry or a directory implied by entry paths. Implied directories are
     * created without a ZipEntry, so entry can be null.
     */
    class VDO_Entry implements VirtualDataObject, OperationStreamRead, OperationMeta {
        ZipEntry entry;

        VDO_Entry parent;

        List<VDO_Entry> children = new ArrayList<>();

        boolean directory;

        final VFSURI uri;

        String id;

        /**
         * The id is the last path segment of the slash-stripped name. The root, whose name stays
         * "/", has an empty file name and therefore gets the id "/".
         */
        public VDO_Entry(String fullName, boolean directory) {

            String absPath = removeSlashes(fullName);
            this.directory = directory;
            uri = VFSURI.create(getUID(), absPath);


            id = new File(absPath).getName();
            if (id == null || id.length() == 0) {
                id = "/";
            }
        }

        @Override
        public List<VirtualDataObject> getChildren() throws FileSystemException {
            // A read-only view of the live list, so children linked later by parseZip also appear
            // in it.
            return Collections.unmodifiableList(children);
        }


        @Override
        public String getId() {
            return id;
        }

        @Override
        public VFSURI getURI() throws FileSystemException {
            return uri;
        }

        @Override
        public boolean isContainer() throws FileSystemException {
            return this.directory;
        }


        @Override
        public VirtualDataObject getParent() throws FileSystemException {
            // A node with the id "/" is treated as the root and has no parent.
            if (id.equals("/")) {
                return null;
            }

            // parseZip normally sets parent. The fallback reads entry, so it works only on nodes
            // that have a ZipEntry.
            if (parent == null) {
                // derive the parent from the entry name
                parent = wrap(VFSURI.create(getUID(), new File(entry.getName()).getParent()));
            }
            return parent;
        }

        @Override
        public <E> E getAbstraction(Class<E> aClass) throws UnkownAbstractionException, FileSystemException {
            if (!hasAbstraction(aClass)) {
                throw new UnkownAbstractionException(this, aClass);
            }
            return (E) this;
        }

        @Override
        public <E> boolean hasAbstraction(Class<E> aClass) {
            // Every node, directory or file, reports exactly these two operations.
            return aClass == OperationStreamRead.class || aClass == OperationMeta.class;
        }

        @Override
        public VirtualFileSystem getContext() {
            return VFS_ZipFileReadOnly.this;
        }

        /**
         * Searches children by id in order; unlike VFSAttachments, a file node throws here instead
         * of returning null.
         */
        @Override
        public VDO_Entry getChild(String s) throws FileSystemException {
            if (!isContainer()) {
                throw new FileSystemException("only a container may have children");
            }
            for (VDO_Entry vdor : children) {
                if (vdor.getId().equals(s)) {
                    return vdor;
                }
            }
            return null;
        }

        public boolean hasChild(String s) throws FileSystemException {
            if (!isContainer()) {
                throw new FileSystemException("only a container may have children " + getURI());
            }
            for (VDO_Entry vdor : children) {
                if (vdor.getId().equals(s)) {
                    return true;
                }
            }
            return false;
        }


        @Override
        public InputStream readStream() throws IOException {

            // Each call opens a new stream on the shared archive, and the caller must close it.
            return zip.getInputStream(entry);

        }

        @Override
        public long getLastModified() {
            // Implied directories have no entry, so both time methods return 0 for them.
            if (entry != null) {
                return entry.getTime();
            }
            return 0;
        }

        public long getCreatedAt() {
            if (entry != null) {
                return entry.getTime();
            }
            return 0;
        }

        @Override
        public long getBlobSize() throws FileSystemException {
            if (directory) {
                return 0;
            } else {
                // ZipEntry.getSize returns -1 when the archive does not record the entry's size.
                return entry.getSize();
            }
        }

        public void destroy() throws Exception {

        }

        public boolean isDestroyed() {
            return false;
        }


    }
}
