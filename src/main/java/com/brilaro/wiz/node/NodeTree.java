package com.brilaro.wiz.node;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Node;
import com.brilaro.wiz.NodeType;
import com.brilaro.wiz.tree.Tree;
import com.brilaro.wiz.tree.TreeEntryType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One directory level: named entries pointing to blobs or further trees.
 */
public class NodeTree extends Node {
    private final Tree tree;

    public NodeTree(Tree tree) {
        this.tree = tree;
    }

    static NodeTree read(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) {
            throw new IOException("invalid tree size " + n);
        }
        List<Tree.Entry> entries = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            int t = in.readByte();
            if (t < 0 || t >= TreeEntryType.values().length) {
                throw new IOException("unknown tree entry type " + t);
            }
            String name = Codec.readString(in);
            Hash object = Codec.readHash(in);
            Hash attributes = Codec.readOptHash(in);
            Hash forks = Codec.readOptHash(in);
            entries.add(new Tree.Entry(TreeEntryType.values()[t], name, object, attributes, forks));
        }
        return new NodeTree(new Tree(entries));
    }

    @Override
    public NodeType getType() {
        return NodeType.Tree;
    }

    @Override
    protected void writePayload(DataOutputStream out) throws IOException {
        out.writeInt(tree.getEntries().size());
        for (Tree.Entry e : tree.getEntries()) {
            out.writeByte(e.getType().ordinal());
            Codec.writeString(out, e.getName());
            Codec.writeHash(out, e.getObject());
            Codec.writeOptHash(out, e.getAttributes());
            Codec.writeOptHash(out, e.getForks());
        }
    }

    public Tree getTree() {
        return tree;
    }
}
