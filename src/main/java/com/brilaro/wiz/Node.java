package com.brilaro.wiz;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A content addressed node. The hash is the one read from the pack or the one
 * FactoryNodes.calculateHash computed from the payload.
 */
public abstract class Node {
    private Hash hash;

    public abstract NodeType getType();

    /**
     * Writes the content; the hash is taken over the type byte and these bytes.
     */
    protected abstract void writePayload(DataOutputStream out) throws IOException;

    public Hash getHash() {
        return hash;
    }

    public void setHash(Hash hash) {
        this.hash = hash;
    }

    public byte[] getPayload() {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bout);
            writePayload(out);
            out.flush();
            return bout.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return getType() + "[" + hash + "]";
    }
}
