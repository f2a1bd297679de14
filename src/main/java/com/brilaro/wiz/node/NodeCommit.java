package com.brilaro.wiz.node;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Node;
import com.brilaro.wiz.NodeType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A snapshot: its time, parents, the file tree, an optional relational tree and a message.
 */
public class NodeCommit extends Node {
    /**
     * Which of the commit's trees a view works on.
     */
    public enum TreeKind {
        HIERARCHICAL,
        RELATIONAL
    }

    public static class Commit {
        private final long time;
        private final List<Hash> parents;
        private final Hash tree;
        private final Hash relationalTree;
        private final String message;

        private Commit(long time, List<Hash> parents, Hash tree, Hash relationalTree, String message) {
            this.time = time;
            this.parents = Collections.unmodifiableList(new ArrayList<>(parents));
            this.tree = tree;
            this.relationalTree = relationalTree;
            this.message = message == null ? "" : message;
        }

        public static Commit create(long time, List<Hash> parents, Hash tree, Hash relationalTree, String message) {
            return new Commit(time, parents, tree, relationalTree, message);
        }

        public long getTime() {
            return time;
        }

        public List<Hash> getParents() {
            return parents;
        }

        public Hash getTree() {
            return tree;
        }

        public Hash getTree(TreeKind kind) {
            return kind == TreeKind.RELATIONAL ? relationalTree : tree;
        }

        public Hash getRelationalTree() {
            return relationalTree;
        }

        public String getMessage() {
            return message;
        }
    }

    private final Commit commit;

    public NodeCommit(Commit commit) {
        this.commit = commit;
    }

    static NodeCommit read(DataInputStream in) throws IOException {
        long time = in.readLong();
        int n = in.readInt();
        if (n < 0) {
            throw new IOException("invalid parent count " + n);
        }
        List<Hash> parents = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            parents.add(Codec.readHash(in));
        }
        Hash tree = Codec.readOptHash(in);
        Hash rel = Codec.readOptHash(in);
        String msg = Codec.readString(in);
        return new NodeCommit(Commit.create(time, parents, tree, rel, msg));
    }

    @Override
    public NodeType getType() {
        return NodeType.Commit;
    }

    @Override
    protected void writePayload(DataOutputStream out) throws IOException {
        out.writeLong(commit.time);
        out.writeInt(commit.parents.size());
        for (Hash h : commit.parents) {
            Codec.writeHash(out, h);
        }
        Codec.writeOptHash(out, commit.tree);
        Codec.writeOptHash(out, commit.relationalTree);
        Codec.writeString(out, commit.message);
    }

    public Commit getCommit() {
        return commit;
    }
}
