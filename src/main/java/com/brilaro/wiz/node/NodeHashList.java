package com.brilaro.wiz.node;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Node;
import com.brilaro.wiz.NodeType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The ordered block hashes of a blob stream.
 */
public class NodeHashList extends Node implements Iterable<Hash> {
    private final List<Hash> hashes;

    public NodeHashList(List<Hash> hashes) {
        this.hashes = new ArrayList<>(hashes);
    }

    static NodeHashList read(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) {
            throw new IOException("invalid hash list size " + n);
        }
        List<Hash> l = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            l.add(Codec.readHash(in));
        }
        return new NodeHashList(l);
    }

    @Override
    public NodeType getType() {
        return NodeType.HashList;
    }

    @Override
    protected void writePayload(DataOutputStream out) throws IOException {
        out.writeInt(hashes.size());
        for (Hash h : hashes) {
            Codec.writeHash(out, h);
        }
    }

    @Override
    public Iterator<Hash> iterator() {
        return Collections.unmodifiableList(hashes).iterator();
    }
}
