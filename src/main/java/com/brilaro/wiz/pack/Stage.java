package com.brilaro.wiz.pack;

import com.brilaro.wiz.BlobWriter;
import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Node;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.node.NodeBlob;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeHashList;
import com.brilaro.wiz.tree.MergeTree;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Changes not yet committed: the nodes of written blobs and a tree of the changes. A commit writes
 * the nodes a tree needs into a new pack of the repository.
 */
public class Stage {
    public enum OnCommitOption {
        DiscardOnSuccess,
        KeepOnSuccess
    }

    private final Wiz wiz;
    private final Map<Hash, Node> nodes = new HashMap<>();
    private final MergeTree tree = MergeTree.createEmpty();
    private final BlobWriter blobWriter;
    private final Reader reader;

    public Stage(Wiz wiz) {
        this.wiz = wiz;
        this.blobWriter = new BlobWriter(wiz.getOptions(), node -> {
            synchronized (nodes) {
                nodes.put(node.getHash(), node);
            }
        });
        this.reader = new Reader() {
            @Override
            public Node readNode(Hash hash) throws IOException {
                Node n;
                synchronized (nodes) {
                    n = nodes.get(hash);
                }
                return n != null ? n : wiz.getReader().readNode(hash);
            }
        };
    }

    /**
     * The staged changes; deleted entries are kept as markers.
     */
    public MergeTree getTree() {
        return tree;
    }

    public com.brilaro.wiz.Options getOptions() {
        return wiz.getOptions();
    }

    public BlobWriter getBlobWriter() {
        return blobWriter;
    }

    /**
     * Staged nodes first, then the repository.
     */
    public Reader getReader() {
        return reader;
    }

    /**
     * The size of a staged blob, null if the blob is not staged.
     */
    public Long getBlobSize(Hash blob) {
        Node n;
        synchronized (nodes) {
            n = nodes.get(blob);
        }
        return n instanceof NodeBlob ? ((NodeBlob) n).getStreamSize() : null;
    }

    /**
     * Writes the tree's changed directories, the staged blobs it points to and the commit into a
     * new pack, and returns the commit.
     */
    public NodeCommit commit(long time, List<Hash> parents, String message, MergeTree commitTree, OnCommitOption option) throws IOException {
        File packs = new File(wiz.getFolder(), "packs");
        String name = "pack-" + UUID.randomUUID().toString().replace("-", "") + ".pack";
        File tmp = new File(packs, "." + name + ".tmp");
        PackFileWriter writer = PackFileWriter.create(wiz.getOptions(), tmp);
        NodeCommit commit;
        try {
            Hash treeHash = commitTree.write(new MergeTree.Writer() {
                @Override
                public void writeNode(Node node) throws IOException {
                    writer.write(node);
                }

                @Override
                public void referBlob(Hash blob) throws IOException {
                    writeStaged(writer, blob);
                }
            });
            commit = writer.writeCommit(NodeCommit.Commit.create(time, parents, treeHash, null, message));
        } catch (IOException | RuntimeException e) {
            writer.close();
            tmp.delete();
            throw e;
        }
        writer.close();
        File pack = new File(packs, name);
        if (!tmp.renameTo(pack)) {
            tmp.delete();
            throw new IOException("cannot create " + pack);
        }
        wiz.addPack(pack);
        if (option == OnCommitOption.DiscardOnSuccess) {
            discard();
        }
        return commit;
    }

    private void writeStaged(PackFileWriter writer, Hash hash) throws IOException {
        Node n;
        synchronized (nodes) {
            n = nodes.get(hash);
        }
        if (n == null || writer.contains(hash)) {
            return;
        }
        if (n instanceof NodeBlob && ((NodeBlob) n).getRootNode() != null) {
            writeStaged(writer, ((NodeBlob) n).getRootNode());
        } else if (n instanceof NodeHashList) {
            for (Hash h : (NodeHashList) n) {
                writeStaged(writer, h);
            }
        }
        writer.write(n);
    }

    public void discard() {
        synchronized (nodes) {
            nodes.clear();
        }
    }
}
