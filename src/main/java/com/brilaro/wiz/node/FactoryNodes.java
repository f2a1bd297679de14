package com.brilaro.wiz.node;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Node;
import com.brilaro.wiz.NodeType;
import com.brilaro.wiz.Options;

import io.RandomAccess;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Reads nodes from a pack and computes their hashes.
 * <p>
 * A node on disk: the type byte, the 32 byte SHA-256 hash (over the type byte and the payload),
 * the payload length as a big-endian int, the payload.
 */
public class FactoryNodes {
    private final Options options;

    public FactoryNodes(Options options) {
        this.options = options;
    }

    public static int getHashLength() {
        return Codec.HASH_LEN;
    }

    public static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the node at the current position and leaves the position behind it. The node keeps
     * the hash read from the file.
     */
    public Node parse(RandomAccess file) throws IOException {
        byte[] head = new byte[1];
        file.readFully(head);
        NodeType type = NodeType.fromId(head[0]);
        if (type == null) {
            throw new IOException("unknown node type " + head[0] + " @" + (file.getPosition() - 1));
        }
        byte[] hash = new byte[Codec.HASH_LEN];
        file.readFully(hash);
        int len = file.readInt();
        if (len < 0) {
            throw new IOException("invalid node length " + len);
        }
        byte[] payload = new byte[len];
        file.readFully(payload);
        Node node = decode(type, payload);
        node.setHash(new Hash(hash));
        return node;
    }

    public Node decode(NodeType type, byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        switch (type) {
            case Blob:
                return NodeBlob.read(in);
            case Block:
                return NodeBlock.read(in);
            case Tree:
                return NodeTree.read(in);
            case Commit:
                return NodeCommit.read(in);
            case Index:
                return NodeIndex.read(in);
            case HashList:
                return NodeHashList.read(in);
            case WizMeta:
                return NodeWizMeta.read(in);
            default:
                throw new IOException("unknown node type " + type);
        }
    }

    /**
     * Recomputes the node's hash from its content and stores it in the node.
     */
    public void calculateHash(Node node) {
        node.setHash(hash(node.getType(), node.getPayload()));
    }

    public static Hash hash(NodeType type, byte[] payload) {
        MessageDigest md = newDigest();
        md.update((byte) type.getId());
        md.update(payload);
        return new Hash(md.digest());
    }
}
