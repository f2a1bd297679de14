package com.brilaro.wiz;

import io.Base16;

import java.util.Arrays;

import std.ByteArray;

/**
 * The id of a node: the digest over its type and content. Printed as lower-case Base16.
 */
public final class Hash implements ByteArray {
    private final byte[] bytes;

    public Hash(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    @Override
    public byte get(long i) {
        return bytes[(int) i];
    }

    @Override
    public long size() {
        return bytes.length;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Hash && Arrays.equals(bytes, ((Hash) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return Base16.encode(bytes);
    }
}
