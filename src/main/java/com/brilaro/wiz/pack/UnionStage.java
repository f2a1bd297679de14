package com.brilaro.wiz.pack;

import com.brilaro.wiz.BlobReader;
import com.brilaro.wiz.BlobWriter;
import com.brilaro.wiz.NamePath;
import com.brilaro.wiz.exception.NotUniqueException;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.tree.MergeTree;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import std.ExceptionalFunction;

/**
 * The view of a transaction: a commit's tree with the stage's changes on top. Every change goes
 * into both the current tree and the stage's change tree.
 */
public class UnionStage {
    private final Stage stage;
    private final NodeCommit.Commit base;
    private final MergeTree current;
    private boolean modified;

    public UnionStage(Stage stage, NodeCommit.Commit base, NodeCommit.TreeKind kind) throws IOException {
        this.stage = stage;
        this.base = base;
        this.current = MergeTree.load(stage.getReader(), base, kind);
    }

    public Stage getStage() {
        return stage;
    }

    /**
     * The commit under the staged changes, null for a new branch.
     */
    public NodeCommit.Commit getBaseCommit() {
        return base;
    }

    public MergeTree getCurrentTree() {
        return current;
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * The time of the base commit, 0 without one.
     */
    public long getBaseTimestamp() {
        return base == null ? 0 : base.getTime();
    }

    /**
     * Reads the blob at path; null when there is no blob.
     */
    public synchronized <T> BlobWriter.StreamInfo<T> read(NamePath path, ExceptionalFunction<T, InputStream, IOException> fn) throws IOException {
        MergeTree.TreeNode node = current.getRoot().getFromTree(path);
        if (!(node instanceof MergeTree.TreeNodeBlob) || node.isDeleted()) {
            return null;
        }
        BlobReader reader = new BlobReader(stage.getOptions(), stage.getReader());
        return reader.readStream(((MergeTree.TreeNodeBlob) node).getBlob(), fn);
    }

    /**
     * Stages what fn writes as the blob at path, creating missing parent directories.
     */
    public synchronized <T> BlobWriter.StreamInfo<T> write(NamePath path, ExceptionalFunction<T, OutputStream, IOException> fn) throws IOException {
        if (path.isRoot()) {
            throw new IOException("cannot write the root");
        }
        MergeTree.TreeNode parent = current.getRoot().getFromTree(path.getParent());
        if (parent != null && !(parent instanceof MergeTree.TreeNodeDir)) {
            throw new IOException("not a directory: " + path.getParent());
        }
        MergeTree.TreeNode existing = current.getRoot().getFromTree(path);
        if (existing instanceof MergeTree.TreeNodeDir && !existing.isDeleted()) {
            throw new IOException("is a directory: " + path);
        }
        BlobWriter.StreamInfo<T> info = stage.getBlobWriter().write(fn);
        current.getRoot().putBlob(path, info.getHash());
        stage.getTree().getRoot().putBlob(path, info.getHash());
        modified = true;
        return info;
    }

    public synchronized void delete(NamePath path) throws IOException {
        if (!current.getRoot().remove(path)) {
            throw new FileNotFoundException(path.toString());
        }
        stage.getTree().getRoot().markDeleted(path);
        modified = true;
    }

    public synchronized void mkDirs(NamePath path) throws IOException {
        current.getRoot().mkDirs(path);
        stage.getTree().getRoot().mkDirs(path);
        modified = true;
    }

    /**
     * Moves the entry at src to dst. An existing dst is replaced only with replaceExisting.
     */
    public synchronized void move(NamePath src, NamePath dst, boolean replaceExisting) throws IOException {
        MergeTree.TreeNode node = current.getRoot().getFromTree(src);
        if (node == null || node.isDeleted() || src.isRoot()) {
            throw new FileNotFoundException(src.toString());
        }
        if (src.equals(dst)) {
            return;
        }
        MergeTree.TreeNode target = current.getRoot().getFromTree(dst);
        if (target != null && !target.isDeleted() && !replaceExisting) {
            throw new NotUniqueException("already exists: " + dst);
        }
        current.getRoot().remove(src);
        current.getRoot().put(dst, node);
        stage.getTree().getRoot().markDeleted(src);
        stage.getTree().getRoot().put(dst, node);
        modified = true;
    }
}
