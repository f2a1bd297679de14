package com.brilaro.wiz.pack;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Node;
import com.brilaro.wiz.NodeType;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.VisitResult;
import com.brilaro.wiz.node.FactoryNodes;
import com.brilaro.wiz.node.NodeIndex;
import com.brilaro.wiz.node.NodeWizMeta;

import io.RandomAccess;
import io.Streams;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Reads one pack file: "pack", int version 1, the nodes from offset 8, the index node last.
 */
public class PackFileReader extends Reader {
    static final byte[] MAGIC = new byte[]{'p', 'a', 'c', 'k'};
    static final int VERSION = 1;

    public interface Visitor {
        VisitResult visit(NodeIndex.IndexEntry entry) throws IOException;
    }

    private final Options options;
    private final RandomAccess file;
    private final NodeIndex index;
    private final FactoryNodes nodes;

    private PackFileReader(Options options, RandomAccess file, NodeIndex index) {
        this.options = options;
        this.file = file;
        this.index = index;
        this.nodes = new FactoryNodes(options);
    }

    /**
     * A reader over an already opened pack whose index is known.
     */
    public static PackFileReader create(Options options, RandomAccess file, NodeIndex index) {
        return new PackFileReader(options, file, index);
    }

    /**
     * Opens the pack read-only and finds its index by walking the node headers.
     */
    public static PackFileReader open(Options options, File packFile) throws IOException {
        RandomAccess file = Streams.openRandomAccessFile(packFile, Streams.OpenMode.R);
        try {
            NodeIndex index = findIndex(options, file);
            return new PackFileReader(options, file, index);
        } catch (IOException | RuntimeException e) {
            file.close();
            throw e;
        }
    }

    private static NodeIndex findIndex(Options options, RandomAccess file) throws IOException {
        file.seek(0, RandomAccess.Origin.SEEK_END);
        long size = file.getPosition();
        file.setPosition(0);
        byte[] magic = new byte[MAGIC.length];
        file.readFully(magic);
        if (!Arrays.equals(MAGIC, magic)) {
            throw new IOException("not a pack file");
        }
        int version = file.readInt();
        if (version != VERSION) {
            throw new IOException("version not supported: " + version);
        }
        long pos = file.getPosition();
        long last = -1;
        byte[] type = new byte[1];
        byte[] hash = new byte[FactoryNodes.getHashLength()];
        while (pos < size) {
            last = pos;
            file.readFully(type);
            file.readFully(hash);
            int len = file.readInt();
            if (len < 0) {
                throw new IOException("invalid node length @" + pos);
            }
            pos = file.getPosition() + len;
            file.setPosition(pos);
        }
        if (last < 0 || pos != size) {
            throw new IOException("pack has no index node, it is probably truncated");
        }
        file.setPosition(last);
        Node node = new FactoryNodes(options).parse(file);
        if (node.getType() != NodeType.Index) {
            throw new IOException("pack has no index node, it is probably truncated");
        }
        return (NodeIndex) node;
    }

    public NodeIndex getIndex() {
        return index;
    }

    public boolean contains(Hash hash) {
        NodeIndex.IndexEntry e = index.get(hash);
        return e != null && !e.isDeleted();
    }

    @Override
    public synchronized Node readNode(Hash hash) throws IOException {
        NodeIndex.IndexEntry e = index.get(hash);
        if (e == null || e.isDeleted()) {
            return null;
        }
        file.setPosition(e.getOffset());
        return nodes.parse(file);
    }

    /**
     * Visits the index entries in file order until the visitor stops.
     */
    public void forEach(Visitor visitor) throws IOException {
        for (NodeIndex.IndexEntry e : index) {
            if (e.isDeleted()) {
                continue;
            }
            if (visitor.visit(e) == VisitResult.Stop) {
                return;
            }
        }
    }

    /**
     * The refs stored in the pack (archives carry one), null if there are none.
     */
    public NodeWizMeta.WizMeta readWizMeta() throws IOException {
        NodeWizMeta found = null;
        for (NodeIndex.IndexEntry e : index) {
            if (e.getType() == NodeType.WizMeta && !e.isDeleted()) {
                found = (NodeWizMeta) readNode(e.getHash());
            }
        }
        return found == null ? null : found.getWizMeta();
    }

    public void close() throws IOException {
        file.close();
    }
}
