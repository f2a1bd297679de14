package com.brilaro.wiz.node;

import com.brilaro.wiz.Hash;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Field encoding shared by the node types: hashes as fixed length bytes, strings as int length
 * plus UTF-8, optional hashes behind a flag byte.
 */
final class Codec {
    static final int HASH_LEN = 32;

    private Codec() {
    }

    static void writeHash(DataOutputStream out, Hash h) throws IOException {
        byte[] b = h.getBytes();
        if (b.length != HASH_LEN) {
            throw new IOException("invalid hash length " + b.length);
        }
        out.write(b);
    }

    static Hash readHash(DataInputStream in) throws IOException {
        byte[] b = new byte[HASH_LEN];
        in.readFully(b);
        return new Hash(b);
    }

    static void writeOptHash(DataOutputStream out, Hash h) throws IOException {
        out.writeBoolean(h != null);
        if (h != null) {
            writeHash(out, h);
        }
    }

    static Hash readOptHash(DataInputStream in) throws IOException {
        return in.readBoolean() ? readHash(in) : null;
    }

    static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    static String readString(DataInputStream in) throws IOException {
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }

    static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
        out.writeInt(b.length);
        out.write(b);
    }

    static byte[] readBytes(DataInputStream in) throws IOException {
        int len = in.readInt();
        if (len < 0 || len > in.available()) {
            throw new IOException("invalid length " + len);
        }
        byte[] b = new byte[len];
        in.readFully(b);
        return b;
    }
}
