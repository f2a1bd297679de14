package com.brilaro.wiz.node;

import com.brilaro.wiz.Node;
import com.brilaro.wiz.NodeType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One piece of a large blob stream, possibly snappy compressed.
 */
public class NodeBlock extends Node {
    private final boolean compressed;
    private final int rawSize;
    private final byte[] buffer;

    public NodeBlock(boolean compressed, int rawSize, byte[] buffer) {
        this.compressed = compressed;
        this.rawSize = rawSize;
        this.buffer = buffer;
    }

    static NodeBlock read(DataInputStream in) throws IOException {
        boolean compressed = in.readBoolean();
        int rawSize = in.readInt();
        return new NodeBlock(compressed, rawSize, Codec.readBytes(in));
    }

    @Override
    public NodeType getType() {
        return NodeType.Block;
    }

    @Override
    protected void writePayload(DataOutputStream out) throws IOException {
        out.writeBoolean(compressed);
        out.writeInt(rawSize);
        Codec.writeBytes(out, buffer);
    }

    public int bufferSize() {
        return buffer.length;
    }

    /**
     * The uncompressed bytes of this block.
     */
    public byte[] getData() throws IOException {
        return StreamData.decode(compressed, rawSize, buffer);
    }
}
