package com.brilaro.wiz.node;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Node;
import com.brilaro.wiz.NodeType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A file's content. Small streams are embedded; larger ones point to a hash list of blocks.
 */
public class NodeBlob extends Node {
    public enum Encoding {
        Embedded,
        HashList
    }

    private final Encoding encoding;
    private final long streamSize;
    private final Hash streamHash;
    private final boolean compressed;
    private final byte[] buffer;
    private final Hash rootNode;

    private NodeBlob(Encoding encoding, long streamSize, Hash streamHash, boolean compressed, byte[] buffer, Hash rootNode) {
        this.encoding = encoding;
        this.streamSize = streamSize;
        this.streamHash = streamHash;
        this.compressed = compressed;
        this.buffer = buffer;
        this.rootNode = rootNode;
    }

    public static NodeBlob createEmbedded(long streamSize, Hash streamHash, boolean compressed, byte[] buffer) {
        return new NodeBlob(Encoding.Embedded, streamSize, streamHash, compressed, buffer, null);
    }

    public static NodeBlob createWithRoot(long streamSize, Hash streamHash, Hash rootNode) {
        return new NodeBlob(Encoding.HashList, streamSize, streamHash, false, new byte[0], rootNode);
    }

    static NodeBlob read(DataInputStream in) throws IOException {
        int enc = in.readByte();
        if (enc < 0 || enc >= Encoding.values().length) {
            throw new IOException("unknown blob encoding " + enc);
        }
        Encoding encoding = Encoding.values()[enc];
        long size = in.readLong();
        Hash streamHash = Codec.readHash(in);
        if (encoding == Encoding.Embedded) {
            boolean compressed = in.readBoolean();
            return createEmbedded(size, streamHash, compressed, Codec.readBytes(in));
        }
        return createWithRoot(size, streamHash, Codec.readHash(in));
    }

    @Override
    public NodeType getType() {
        return NodeType.Blob;
    }

    @Override
    protected void writePayload(DataOutputStream out) throws IOException {
        out.writeByte(encoding.ordinal());
        out.writeLong(streamSize);
        Codec.writeHash(out, streamHash);
        if (encoding == Encoding.Embedded) {
            out.writeBoolean(compressed);
            Codec.writeBytes(out, buffer);
        } else {
            Codec.writeHash(out, rootNode);
        }
    }

    public Encoding getEncoding() {
        return encoding;
    }

    public long getStreamSize() {
        return streamSize;
    }

    public Hash getStreamHash() {
        return streamHash;
    }

    /**
     * The hash list of the blocks, null for an embedded stream.
     */
    public Hash getRootNode() {
        return rootNode;
    }

    public int bufferSize() {
        return buffer.length;
    }

    /**
     * The embedded stream bytes, uncompressed.
     */
    public byte[] getEmbeddedData() throws IOException {
        return StreamData.decode(compressed, (int) streamSize, buffer);
    }
}
