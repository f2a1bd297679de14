package com.brilaro.wiz.node;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Node;
import com.brilaro.wiz.NodeType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The last node of a pack: where each other node of the pack starts, and the hash over all their
 * hashes in file order.
 */
public class NodeIndex extends Node implements Iterable<NodeIndex.IndexEntry> {
    public static class IndexEntry {
        private final Hash hash;
        private final long offset;
        private final NodeType type;
        private final boolean deleted;

        public IndexEntry(Hash hash, long offset, NodeType type, boolean deleted) {
            this.hash = hash;
            this.offset = offset;
            this.type = type;
            this.deleted = deleted;
        }

        public Hash getHash() {
            return hash;
        }

        public long getOffset() {
            return offset;
        }

        public NodeType getType() {
            return type;
        }

        public boolean isDeleted() {
            return deleted;
        }
    }

    private final List<IndexEntry> entries;
    private final Hash entriesHash;
    private final Map<Hash, IndexEntry> byHash = new HashMap<>();

    public NodeIndex(List<IndexEntry> entries, Hash entriesHash) {
        this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
        this.entriesHash = entriesHash;
        for (IndexEntry e : this.entries) {
            byHash.put(e.getHash(), e);
        }
    }

    static NodeIndex read(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) {
            throw new IOException("invalid index size " + n);
        }
        Hash entriesHash = Codec.readHash(in);
        List<IndexEntry> l = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Hash h = Codec.readHash(in);
            long offset = in.readLong();
            NodeType type = NodeType.fromId(in.readByte());
            if (type == null) {
                throw new IOException("unknown node type in index");
            }
            boolean deleted = in.readBoolean();
            l.add(new IndexEntry(h, offset, type, deleted));
        }
        return new NodeIndex(l, entriesHash);
    }

    @Override
    public NodeType getType() {
        return NodeType.Index;
    }

    @Override
    protected void writePayload(DataOutputStream out) throws IOException {
        out.writeInt(entries.size());
        Codec.writeHash(out, entriesHash);
        for (IndexEntry e : entries) {
            Codec.writeHash(out, e.hash);
            out.writeLong(e.offset);
            out.writeByte(e.type.getId());
            out.writeBoolean(e.deleted);
        }
    }

    public long getEntries() {
        return entries.size();
    }

    public Hash getEntriesHash() {
        return entriesHash;
    }

    public IndexEntry get(Hash hash) {
        return byHash.get(hash);
    }

    @Override
    public Iterator<IndexEntry> iterator() {
        return entries.iterator();
    }
}
