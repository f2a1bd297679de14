package com.brilaro.wiz.pack;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Node;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.node.FactoryNodes;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeIndex;
import com.brilaro.wiz.node.NodeWizMeta;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Writes a pack file. Each node is written once; close appends the index node.
 */
public class PackFileWriter {
    /**
     * The hash over the hashes of all non-index nodes of a pack in file order, kept in its index.
     */
    public static class PackFileHashCalculator {
        private final MessageDigest md = FactoryNodes.newDigest();

        private PackFileHashCalculator() {
        }

        public static PackFileHashCalculator createPack(Options options) {
            return new PackFileHashCalculator();
        }

        public void add(Hash hash) {
            md.update(hash.getBytes());
        }

        public Hash getCurrentHash() {
            try {
                return new Hash(((MessageDigest) md.clone()).digest());
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private final Options options;
    private final FileOutputStream fileOut;
    private final DataOutputStream out;
    private final FactoryNodes nodes;
    private final PackFileHashCalculator hashCalculator;
    private final List<NodeIndex.IndexEntry> entries = new ArrayList<>();
    private final Set<Hash> written = new HashSet<>();
    private long position;
    private boolean closed;

    private PackFileWriter(Options options, File file) throws IOException {
        this.options = options;
        this.fileOut = new FileOutputStream(file);
        this.out = new DataOutputStream(new BufferedOutputStream(fileOut));
        this.nodes = new FactoryNodes(options);
        this.hashCalculator = PackFileHashCalculator.createPack(options);
        out.write(PackFileReader.MAGIC);
        out.writeInt(PackFileReader.VERSION);
        position = 8;
    }

    public static PackFileWriter create(Options options, File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        return new PackFileWriter(options, file);
    }

    public boolean contains(Hash hash) {
        return written.contains(hash);
    }

    /**
     * Writes the node unless this pack already holds it. A node without a hash gets one.
     */
    public synchronized void write(Node node) throws IOException {
        if (closed) {
            throw new IOException("pack writer is closed");
        }
        if (node.getHash() == null) {
            nodes.calculateHash(node);
        }
        if (!written.add(node.getHash())) {
            return;
        }
        entries.add(new NodeIndex.IndexEntry(node.getHash(), position, node.getType(), false));
        hashCalculator.add(node.getHash());
        writeRaw(node);
    }

    private void writeRaw(Node node) throws IOException {
        byte[] payload = node.getPayload();
        out.writeByte(node.getType().getId());
        out.write(node.getHash().getBytes());
        out.writeInt(payload.length);
        out.write(payload);
        position += 1 + FactoryNodes.getHashLength() + 4 + payload.length;
    }

    public NodeCommit writeCommit(NodeCommit.Commit commit) throws IOException {
        NodeCommit node = new NodeCommit(commit);
        nodes.calculateHash(node);
        write(node);
        return node;
    }

    public NodeWizMeta writeWizMeta(NodeWizMeta.WizMeta meta) throws IOException {
        NodeWizMeta node = new NodeWizMeta(meta);
        nodes.calculateHash(node);
        write(node);
        return node;
    }

    /**
     * Appends the index node and closes the file.
     */
    public synchronized void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            NodeIndex index = new NodeIndex(entries, hashCalculator.getCurrentHash());
            nodes.calculateHash(index);
            writeRaw(index);
            out.flush();
            fileOut.getFD().sync();
        } finally {
            out.close();
        }
    }
}
