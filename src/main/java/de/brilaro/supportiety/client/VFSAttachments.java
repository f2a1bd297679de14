/*
 * Presents the files attached to one support ticket as a virtual file system. On the first getRoot
 * or wrap, the tree is built from the server's flat list of ticket files under a synthetic "/"
 * folder, and it stays cached until invalidate clears it. Nodes are inner-class instances that
 * share the outer service, server, session and ticket id. Reading downloads an attachment by path,
 * writing buffers bytes in memory and uploads them on close, and createChild only adds nodes to
 * the local tree.
 */
package de.brilaro.supportiety.client;

import de.brilaro.core.io.ByteArrayOutputStream;
import de.brilaro.supportiety.client.model.TicketFile;
import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.OperationCreate;
import de.brilaro.vfs.OperationMeta;
import de.brilaro.vfs.OperationStreamRead;
import de.brilaro.vfs.OperationStreamWrite;
import de.brilaro.vfs.UnkownAbstractionException;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.vfs.VirtualFileSystem;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class VFSAttachments implements VirtualFileSystem {
    /**
     * These four values are passed unchanged to every remote call made by the file system and its
     * nodes.
     */
    private final Supportiety supportiety;
    private final String session;
    private final long ticketId;
    private final Server server;

    /**
     * Null means the tree is not built yet or was invalidated, so the next ensureTree fetches the
     * file list again.
     */
    private VDOAttachment root;
    private String uid;

    public VFSAttachments(Supportiety supportiety, Server server,String sessionId, long ticketId,String uid) {
        this.supportiety = supportiety;
        this.session = sessionId;
        this.ticketId = ticketId;
        this.server = server;
        this.uid = uid;

    }

    /**
     * Nodes handed out earlier are not part of the tree that is built next.
     */
    public void invalidate() {
        root = null;
    }

    private void ensureTree() {
        if (root != null) {
            return;
        }
        List<TicketFile> ticketFiles = supportiety.getTicketFiles(server, session, ticketId);
        TicketFile dummyRoot = new TicketFile();
        dummyRoot.setFolder(true);
        dummyRoot.setName("/");
        VDOAttachment dummy = new VDOAttachment(dummyRoot, VFSURI.create(getUID(), "/"));
        fillTree(dummy, ticketFiles, 0);
        // root is assigned only after fetching and filling finish, so an exception in either step
        // leaves root null and the next call tries again.
        root = dummy;
    }

    /**
     * Scans list from idx and attaches every file whose parent directory maps to parent's URI. For
     * a folder it recurses from the position after that folder, so a folder's children must come
     * later in the list than the folder itself. Because idx is a local copy, the outer loop scans
     * on and tests entries the recursion has already handled, and these do not match. Example: for
     * [/a (folder), /a/b.txt, /c.txt], the root gets /a, the recursion puts b.txt under /a, the
     * root loop skips /a/b.txt because its parent is /a, and /c.txt goes to the root.
     */
    private void fillTree(VDOAttachment parent, List<TicketFile> list, int idx) {
        while (idx < list.size()) {
            TicketFile f = list.get(idx++);
            // only the parent's direct children belong here; deeper ones are added by the recursion
            if (!parent.getURI().equals(VFSURI.create(getUID(), new java.io.File(f.getPath()).getParent()))) {
                continue;
            }
            // The child's URI is built from the parent's URI path plus the file name, not from the
            // path the server sent.
            VDOAttachment a = new VDOAttachment(f, VFSURI.create(getUID(), new String[]{parent.getURI().getPath(), f.getName()}));
            parent.children.add(a);
            a.parent = parent;
            if (f.isFolder()) {
                fillTree(a, list, idx);
            }
        }
    }

    @Override
    public VirtualDataObject getRoot() throws FileSystemException {
        ensureTree();
        return root;
    }

    @Override
    public String getUID() {
        return uid;
    }

    @Override
    public VirtualDataObject wrap(VFSURI vfsuri) throws FileSystemException {
        if (vfsuri == null) {
            return null;
        }
        // A URI of another file system is rejected by UID before the tree is built.
        if (!vfsuri.getUID().equals(getUID())) {
            throw new FileSystemException("unsupported uri " + vfsuri);
        }
        ensureTree();


        return null;
    }

    public void destroy() throws Exception {

    }

    public boolean isDestroyed() {
        return false;
    }

    /**
     * A node of the attachment tree. file is not final because writeStream replaces it with the
     * record the server returns after upload.
     */
    private class VDOAttachment implements VirtualDataObject, OperationCreate, OperationStreamRead, OperationStreamWrite
            , OperationMeta {
        private VDOAttachment parent;
        private List<VDOAttachment> children = new ArrayList<>();
        private TicketFile file;
        private final VFSURI uri;

        public VDOAttachment(TicketFile file, VFSURI uri) {
            this.file = file;
            this.uri = uri;
        }

        /**
         * A folder offers only child creation; a file offers reading, writing and metadata, and
         * nothing else.
         */
        @Override
        public <E> boolean hasAbstraction(Class<E> aClass) {
            if (file.isFolder()) {
                return aClass == OperationCreate.class;
            }

            return aClass == OperationStreamRead.class
                    || aClass == OperationStreamWrite.class
                    || aClass == OperationMeta.class;
        }

        @Override
        public <E> E getAbstraction(Class<E> aClass) throws UnkownAbstractionException, FileSystemException {
            if (hasAbstraction(aClass)) {
                // The node implements every abstraction it reports, so it returns itself cast.
                return (E) this;
            } else {
                throw new UnkownAbstractionException(this, aClass);
            }

        }

        @Override
        public VirtualDataObject getChild(String s) throws FileSystemException {
            for (VirtualDataObject vdo : getChildren()) {
                if (vdo.getId().equals(s)) {
                    return vdo;
                }
            }
            return null;
        }

        public boolean hasChild(String s) throws FileSystemException {
            return getChild(s) != null;
        }

        @Override
        public boolean isContainer() throws FileSystemException {
            return file.isFolder();
        }

        @Override
        public VirtualDataObject getParent() throws FileSystemException {
            return parent;
        }

        @Override
        public VFSURI getURI() throws FileSystemException {
            return uri;
        }

        @Override
        public VirtualFileSystem getContext() {
            return VFSAttachments.this;
        }

        @Override
        public String getId() {
            return file.getName();
        }

        @Override
        public List<VirtualDataObject> getChildren() throws FileSystemException {
            if (!isContainer()) {
                throw new FileSystemException("not a container");
            }
            // This is the internal list cast to the interface type, not a copy, so changes to it
            // change the tree.
            return (List) children;
        }

        /**
         * Bytes are kept in memory and reach the server only when close is called. Close uploads
         * the whole buffer under this node's URI path and stores the returned TicketFile, so later
         * size and date queries read the uploaded record.
         */
        public OutputStream writeStream() throws IOException {
            if (isContainer()) {
                throw new FileSystemException("not on a container");
            }

            return new ByteArrayOutputStream() {
                @Override
                public void close() throws IOException {
                    super.close();
                    // Only the first count bytes of the backing buffer are uploaded;
                    // ByteArrayInputStream wraps the array without copying it.
                    ByteArrayInputStream bis = new ByteArrayInputStream(getBackingBuffer(), 0, count);
                    file = supportiety.attachFile(server, session, ticketId, getURI().getPath(), bis);
                }
            };


        }

        @Override
        public InputStream readStream() throws IOException {

            if (isContainer()) {
                throw new FileSystemException("not on a container");
            }
            // The stream comes straight from the service call; the caller is responsible for
            // closing it.
            return supportiety.downloadAttachment(server, session, ticketId, getURI().getPath());


        }

        @Override
        public VirtualDataObject createChild(String s, boolean isCollection) throws FileSystemException {
            if (!isContainer()) {
                throw new FileSystemException("only on a container");
            }
            if (isCollection) {
                TicketFile dir = new TicketFile();
                dir.setFolder(true);
                dir.setName(s);
                VDOAttachment item = new VDOAttachment(dir, VFSURI.create(getUID(), new String[]{getURI().getPath(), s}));
                children.add(item);
                item.parent = this;
                return item;

            } else {
                VFSURI uri = VFSURI.create(getUID(), new String[]{getURI().getPath(), s});
                TicketFile oi = new TicketFile();
                oi.setFolder(false);
                oi.setName(s);
                oi.setPath(uri.getPath());
                VDOAttachment item = new VDOAttachment(oi, uri);
                children.add(item);
                item.parent = this;
                return item;
            }

        }

        public void destroy() throws Exception {

        }

        public boolean isDestroyed() {
            return false;
        }

        /**
         * Size and dates come from the current TicketFile, and getCreatedAt returns the same value
         * as this method.
         */
        @Override
        public long getLastModified() {
            return file.getLastMod();
        }

        public long getCreatedAt() {
            return getLastModified();
        }

        @Override
        public long getBlobSize() throws FileSystemException {
            return file.getSize();
        }
    }
}
