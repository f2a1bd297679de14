package com.brilaro.wiz.pack;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Node;
import com.brilaro.wiz.node.NodeBlob;
import com.brilaro.wiz.node.NodeCommit;

import java.io.IOException;

/**
 * Read access to nodes by hash: one pack, a whole repository or a stage over a repository.
 */
public abstract class Reader {
    /**
     * Returns null when no node has that hash.
     */
    public abstract Node readNode(Hash hash) throws IOException;

    /**
     * Returns null when the hash is unknown or not a commit.
     */
    public NodeCommit.Commit getCommit(Hash hash) throws IOException {
        Node n = readNode(hash);
        return n instanceof NodeCommit ? ((NodeCommit) n).getCommit() : null;
    }

    /**
     * The stream size of a blob, null when the hash is unknown or not a blob.
     */
    public Long getBlobSize(Hash hash) throws IOException {
        Node n = readNode(hash);
        return n instanceof NodeBlob ? ((NodeBlob) n).getStreamSize() : null;
    }
}
