package com.brilaro.wiz.tree;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.NamePath;
import com.brilaro.wiz.Node;
import com.brilaro.wiz.node.FactoryNodes;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeTree;
import com.brilaro.wiz.exception.NodeNotFoundException;
import com.brilaro.wiz.pack.Reader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A mutable file tree over a committed one. Directories load their entries from the repository
 * when first touched; changed directories are written as new tree nodes on commit, untouched ones
 * keep their hash.
 */
public class MergeTree {
    /**
     * Receives the nodes of a tree being written.
     */
    public interface Writer {
        void writeNode(Node node) throws IOException;

        /**
         * Called for every blob the written tree points to.
         */
        void referBlob(Hash blob) throws IOException;
    }

    private final TreeNodeDir root;

    private MergeTree(TreeNodeDir root) {
        this.root = root;
    }

    public static MergeTree createEmpty() {
        TreeNodeDir root = new TreeNodeDir("", null, null);
        root.modified = true;
        return new MergeTree(root);
    }

    /**
     * The file tree of a commit; an empty tree for a null commit.
     */
    public static MergeTree load(Reader reader, NodeCommit.Commit commit) {
        return load(reader, commit, NodeCommit.TreeKind.HIERARCHICAL);
    }

    public static MergeTree load(Reader reader, NodeCommit.Commit commit, NodeCommit.TreeKind kind) {
        if (commit == null || commit.getTree(kind) == null) {
            return createEmpty();
        }
        return new MergeTree(new TreeNodeDir("", commit.getTree(kind), reader));
    }

    public TreeNodeDir getRoot() {
        return root;
    }

    /**
     * Writes all changed directories through the writer and returns the root tree's hash.
     */
    public Hash write(Writer writer) throws IOException {
        return root.write(writer);
    }

    public abstract static class TreeNode {
        private final String name;
        private boolean deleted;

        TreeNode(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public boolean isDeleted() {
            return deleted;
        }

        void setDeleted(boolean deleted) {
            this.deleted = deleted;
        }

        public abstract TreeEntryType getType();

        /**
         * The hash of the committed content, empty for a changed directory.
         */
        public abstract String getRevision();

        abstract TreeNode copy(String newName) throws IOException;
    }

    public static class TreeNodeBlob extends TreeNode {
        private final Hash blob;

        public TreeNodeBlob(String name, Hash blob) {
            super(name);
            this.blob = blob;
        }

        public Hash getBlob() {
            return blob;
        }

        @Override
        public TreeEntryType getType() {
            return TreeEntryType.Blob;
        }

        @Override
        public String getRevision() {
            return blob.toString();
        }

        @Override
        TreeNode copy(String newName) {
            TreeNodeBlob b = new TreeNodeBlob(newName, blob);
            b.setDeleted(isDeleted());
            return b;
        }
    }

    public static class TreeNodeDir extends TreeNode {
        private final Hash source;
        private final Reader reader;
        private TreeMap<String, TreeNode> children;
        private boolean modified;

        TreeNodeDir(String name, Hash source, Reader reader) {
            super(name);
            this.source = source;
            this.reader = reader;
            if (source == null) {
                children = new TreeMap<>();
            }
        }

        @Override
        public TreeEntryType getType() {
            return TreeEntryType.Tree;
        }

        @Override
        public String getRevision() {
            return modified || source == null ? "" : source.toString();
        }

        private Map<String, TreeNode> load() throws IOException {
            if (children == null) {
                Node node = reader.readNode(source);
                if (!(node instanceof NodeTree)) {
                    throw new NodeNotFoundException(source);
                }
                TreeMap<String, TreeNode> m = new TreeMap<>();
                for (Tree.Entry e : ((NodeTree) node).getTree().getEntries()) {
                    if (e.getType() == TreeEntryType.Tree) {
                        m.put(e.getName(), new TreeNodeDir(e.getName(), e.getObject(), reader));
                    } else {
                        m.put(e.getName(), new TreeNodeBlob(e.getName(), e.getObject()));
                    }
                }
                children = m;
            }
            return children;
        }

        public List<TreeNode> getChildren() throws IOException {
            return new ArrayList<>(load().values());
        }

        public TreeNode getChild(String name) throws IOException {
            return load().get(name);
        }

        /**
         * The node at path below this directory, null if there is none. The empty path is this
         * directory.
         */
        public TreeNode getFromTree(NamePath path) throws IOException {
            TreeNode n = this;
            for (int i = 0; i < path.size(); i++) {
                if (!(n instanceof TreeNodeDir) || n.isDeleted()) {
                    return null;
                }
                n = ((TreeNodeDir) n).getChild(path.get(i));
                if (n == null) {
                    return null;
                }
            }
            return n;
        }

        /**
         * The directory at path, created with its parents where missing. Every directory on the
         * way counts as modified.
         */
        public TreeNodeDir mkDirs(NamePath path) throws IOException {
            TreeNodeDir d = this;
            d.modified = true;
            for (int i = 0; i < path.size(); i++) {
                TreeNode c = d.getChild(path.get(i));
                if (c == null || c.isDeleted()) {
                    c = new TreeNodeDir(path.get(i), null, null);
                    d.load().put(c.getName(), c);
                } else if (!(c instanceof TreeNodeDir)) {
                    throw new IOException("not a directory: " + path);
                }
                d = (TreeNodeDir) c;
                d.modified = true;
            }
            return d;
        }

        /**
         * Puts a copy of node at path (the last segment names it), replacing what was there.
         */
        public void put(NamePath path, TreeNode node) throws IOException {
            if (path.isRoot()) {
                throw new IOException("cannot replace the root");
            }
            TreeNodeDir parent = mkDirs(path.getParent());
            parent.load().put(path.getName(), node.copy(path.getName()));
        }

        public void putBlob(NamePath path, Hash blob) throws IOException {
            put(path, new TreeNodeBlob(path.getName(), blob));
        }

        /**
         * Removes the entry at path; false if there was none.
         */
        public boolean remove(NamePath path) throws IOException {
            if (path.isRoot()) {
                throw new IOException("cannot remove the root");
            }
            TreeNode p = getFromTree(path.getParent());
            if (!(p instanceof TreeNodeDir) || p.isDeleted()) {
                return false;
            }
            TreeNodeDir parent = (TreeNodeDir) p;
            TreeNode c = parent.getChild(path.getName());
            if (c == null || c.isDeleted()) {
                return false;
            }
            mkDirs(path.getParent()).load().remove(path.getName());
            return true;
        }

        /**
         * Records at path that the entry is gone, for trees that hold changes to be merged later.
         */
        public void markDeleted(NamePath path) throws IOException {
            if (path.isRoot()) {
                throw new IOException("cannot remove the root");
            }
            TreeNodeBlob marker = new TreeNodeBlob(path.getName(), new Hash(new byte[FactoryNodes.getHashLength()]));
            marker.setDeleted(true);
            mkDirs(path.getParent()).load().put(path.getName(), marker);
        }

        /**
         * Applies the entries of other onto this directory: deleted entries are removed, blobs
         * replace, directories are merged into existing directories or added.
         */
        public void mergeTree(TreeNodeDir other) throws IOException {
            for (TreeNode c : other.getChildren()) {
                TreeNode mine = getChild(c.getName());
                if (c.isDeleted()) {
                    if (mine != null) {
                        load().remove(c.getName());
                        modified = true;
                    }
                } else if (c instanceof TreeNodeDir && mine instanceof TreeNodeDir && !mine.isDeleted()) {
                    TreeNodeDir md = (TreeNodeDir) mine;
                    md.mergeTree((TreeNodeDir) c);
                    modified |= md.modified;
                } else {
                    load().put(c.getName(), c.copy(c.getName()));
                    modified = true;
                }
            }
        }

        @Override
        TreeNode copy(String newName) throws IOException {
            TreeNodeDir d = new TreeNodeDir(newName, source, reader);
            d.setDeleted(isDeleted());
            d.modified = modified || !newName.equals(getName());
            if (children != null) {
                d.children = new TreeMap<>();
                for (TreeNode c : children.values()) {
                    d.children.put(c.getName(), c.copy(c.getName()));
                }
            }
            return d;
        }

        Hash write(Writer writer) throws IOException {
            if (!modified && source != null) {
                return source;
            }
            List<Tree.Entry> entries = new ArrayList<>();
            for (TreeNode c : load().values()) {
                if (c.isDeleted()) {
                    continue;
                }
                if (c instanceof TreeNodeDir) {
                    entries.add(new Tree.Entry(TreeEntryType.Tree, c.getName(), ((TreeNodeDir) c).write(writer), null, null));
                } else {
                    Hash blob = ((TreeNodeBlob) c).getBlob();
                    writer.referBlob(blob);
                    entries.add(new Tree.Entry(TreeEntryType.Blob, c.getName(), blob, null, null));
                }
            }
            NodeTree node = new NodeTree(new Tree(entries));
            node.setHash(FactoryNodes.hash(node.getType(), node.getPayload()));
            writer.writeNode(node);
            return node.getHash();
        }
    }
}
