package com.brilaro.wiz.node;

import com.brilaro.wiz.compression.Snappy;

import java.io.IOException;
import java.util.Arrays;

/**
 * Compression of stored stream bytes. Bytes are kept compressed only when that saves space.
 */
public final class StreamData {
    private StreamData() {
    }

    /**
     * Returns the compressed form, or null when compression would not make it smaller.
     */
    public static byte[] tryCompress(byte[] raw, int len) throws IOException {
        Snappy.CompDecomp c = Snappy.getSnappy();
        byte[] out = new byte[c.getMaxCompressedLength(len)];
        int n = c.compress(raw, 0, len, out, 0);
        if (n >= len) {
            return null;
        }
        return Arrays.copyOf(out, n);
    }

    public static byte[] decode(boolean compressed, int rawSize, byte[] buffer) throws IOException {
        if (!compressed) {
            return buffer;
        }
        byte[] out = new byte[rawSize];
        int n = Snappy.getSnappy().uncompress(buffer, 0, buffer.length, out, 0);
        if (n != rawSize) {
            throw new IOException("uncompressed " + n + " bytes, expected " + rawSize);
        }
        return out;
    }
}
