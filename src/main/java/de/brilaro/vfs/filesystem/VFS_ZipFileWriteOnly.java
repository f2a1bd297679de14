/*
 * Writes a new zip archive through a tree of virtual entries kept only in memory. The constructor
 * opens the target file at once, and each createChild call on a container node immediately starts
 * the matching zip entry on the one shared ZipOutputStream, so the archive order is the creation
 * order. A file node's content goes through writeStream into that same stream, so a file's data
 * must be written and its stream closed before the next child is created anywhere. wrap resolves
 * URIs by walking the in-memory tree, and destroy finishes the archive.
 */
package de.brilaro.vfs.filesystem;

import de.brilaro.core.io.DelegatedOutputStream;
import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.OperationCreate;
import de.brilaro.vfs.OperationStreamWrite;
import de.brilaro.vfs.UnkownAbstractionException;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.vfs.VirtualFileSystem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class VFS_ZipFileWriteOnly implements VirtualFileSystem {
    private       boolean        destroyed;
    private final String         uid;
    private final File           file;
    private       int            level;
    private final FileOutputStream fout;
    private final ZipOutputStream  zout;
    private       VDOEntry       root;

    public VFS_ZipFileWriteOnly(String uid, File file, boolean noCompression) throws FileNotFoundException {
        this.uid = uid;
        this.file = file;
        // 0 stores data uncompressed and 9 is the strongest deflate level; createChild still marks
        // every entry as DEFLATED.
        level = noCompression ? 0 : 9;
        // Opening the stream here creates or truncates the file at construction time, even if no
        // entry is ever added.
        fout = new FileOutputStream(file);
        zout = new ZipOutputStream(fout);
        // The root container has no parent and no zip entry of its own.
        root = new VDOEntry(null, true, "/", "/");
        zout.setLevel(level);
    }

    /**
     * Walks the URI's path segments from the root, one child lookup per segment. A missing segment
     * stops the walk and becomes "not found", and a segment below a file node makes getChild throw
     * "not a container". A null URI yields null, and a URI whose UID differs from this file
     * system's is rejected.
     */
    @Override
    public VirtualDataObject wrap(VFSURI vfsuri) throws FileSystemException {
        if (vfsuri == null) {
            return null;
        }

        if (!vfsuri.getUID().equals(getUID())) {
            throw new FileSystemException("unsupported uri " + vfsuri);
        }

        VDOEntry node = root;
        for (String seg : vfsuri.getPathSegments()) {
            node = node.getChild(seg);
            if (node == null) {
                break;
            }
        }

        if (node == null) {
            throw new FileSystemException("not found " + vfsuri);
        }

        return node;
    }

    /**
     * In-memory node of the archive tree: containers keep their children in a TreeMap keyed by id,
     * so getChildren lists them sorted by id, while file nodes have no map.
     */
    private class VDOEntry implements VirtualDataObject, OperationCreate, OperationStreamWrite {

        private       boolean                  alreadyWritten;
        private final boolean                  container;
        private final VDOEntry                 parent;
        private final String                   path;
        private final String                   name;
        private       Map<String,VDOEntry> children;

        public VDOEntry(VDOEntry parent, boolean container, String path, String name) {
            this.container = container;
            this.parent = parent;
            this.path = path;
            this.name = name;
            if (container) {
                children = new TreeMap<String,VDOEntry>();
            }
        }

        @Override
        public List<VirtualDataObject> getChildren() throws FileSystemException {
            if (!container) {
                throw new FileSystemException("not a container");
            }

            return new ArrayList<VirtualDataObject>(children.values());
        }

        @Override
        public String getId() {
            return name;
        }

        @Override
        public VFSURI getURI() throws FileSystemException {
            return VFSURI.create(getUID(), new String[]{path, name});
        }

        @Override
        public boolean isContainer() throws FileSystemException {
            return container;
        }

        @Override
        public VirtualDataObject getParent() throws FileSystemException {
            return parent;
        }

        @Override
        public <E> E getAbstraction(Class<E> abstraction) throws UnkownAbstractionException, FileSystemException {
            if (!hasAbstraction(abstraction)) {
                throw new UnkownAbstractionException(this, abstraction);
            }

            return (E) this;
        }

        /**
         * A container offers only OperationCreate and a file offers only OperationStreamWrite;
         * getAbstraction casts this node after that check.
         */
        @Override
        public <E> boolean hasAbstraction(Class<E> abstraction) {
            if (container) {

                return abstraction == OperationCreate.class;
            }

            return abstraction == OperationStreamWrite.class;
        }

        @Override
        public VirtualFileSystem getContext() {
            return VFS_ZipFileWriteOnly.this;
        }

        @Override
        public VDOEntry getChild(String id) throws FileSystemException {
            if (!isContainer()) {
                throw new FileSystemException("not a container");
            }

            return children.get(id);
        }

        public boolean hasChild(String id) throws FileSystemException {
            return children.get(id) != null;
        }

        @Override
        public VirtualDataObject createChild(String id, boolean container) throws FileSystemException {
            if (!isContainer()) {
                throw new FileSystemException("not a container");
            }

            if (hasChild(id)) {
                throw new FileSystemException("child " + id + " already contained");
            }

            try {
                // The entry name is this node's URI path with the id appended, as VFSURI renders
                // it.
                String nextpath = VFSURI.create(getUID(), new String[]{getURI().getPath(), id}).getPath();
                if (container) {
                    if (!nextpath.endsWith("/")) {
                        // we must add a ending slash, to let this be a container in zip format
                        nextpath += "/";
                    }
                }
                ZipEntry entry = new ZipEntry(nextpath);

                entry.setMethod(ZipEntry.DEFLATED);
                // putNextEntry closes any entry still open on the shared stream, so starting this
                // child ends the data of a file whose stream was left open.
                zout.putNextEntry(entry);

                if (container) {
                    // nothing will be written, finish immediately
                    zout.closeEntry();
                }

                // The node is registered only after its zip entry was started, so a failure in
                // putNextEntry leaves the tree unchanged and surfaces as FileSystemException.
                VDOEntry e = new VDOEntry(this, container, getURI().getPath(), id);
                children.put(id, e);

                return e;
            } catch (Exception e) {
                throw new FileSystemException("a not recoverable zip output exception", e);
            }
        }

        @Override
        public OutputStream writeStream() throws IOException {

            if (isContainer()) {
                throw new FileSystemException("can only write on a non-container");
            }

            // The flag is set before the stream is handed out, so a second call fails even if the
            // first stream was never used.
            if (alreadyWritten) {
                throw new IOException("already written data - cannot do it again");
            }
            alreadyWritten = true;

            // The wrapper writes straight into the shared zip stream; closing it ends only the
            // current zip entry and leaves the archive open for further entries.
            return new DelegatedOutputStream(zout) {
                @Override
                public void close() throws IOException {
                    zout.closeEntry();
                }
            };
        }

        /**
         * Nodes hold no resources of their own: destroying one has no effect, and isDestroyed
         * reports false.
         */
        @Override
        public void destroy() throws Exception {
        }

        @Override
        public boolean isDestroyed() {
            return false;
        }

        @Override
        public String toString() {
            return "VDOEntry [path=" + path + ", name=" + name + ", getURI()=" + getURI() + "]";
        }

    }

    /**
     * Flushes buffered data, forces the bytes written so far to the device, then closes the zip
     * stream, which writes the archive's central directory; without this call the file is not a
     * complete zip archive.
     */
    @Override
    public void destroy() throws Exception {
        destroyed = true;
        zout.flush();
        fout.flush();
        fout.getFD().sync();
        zout.close();
        fout.close();
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public VirtualDataObject getRoot() throws FileSystemException {
        return root;
    }

    @Override
    public String getUID() {
        return uid;
    }

    /**
     * The file system object itself offers no abstractions: hasAbstraction is false for every
     * class and getAbstraction returns null.
     */
    @Override
    public <E> E getAbstraction(Class<E> abstraction) throws UnkownAbstractionException, FileSystemException {
        return null;
    }

    @Override
    public <E> boolean hasAbstraction(Class<E> abstraction) {
        return false;
    }
}
