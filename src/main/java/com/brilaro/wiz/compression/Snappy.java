package com.brilaro.wiz.compression;

import java.io.IOException;

/**
 * The snappy codec of the store. The pure Java iq80 codec is the default; an app can set a native
 * one (de.brilaro.snappy.go.GoSnappy) at start.
 */
public final class Snappy {
    public interface CompDecomp {
        int uncompress(byte[] compressed, int offA, int lengthComp, byte[] uncompressed, int offB) throws IOException;

        byte[] uncompress(byte[] compressed, int off, int len) throws IOException;

        int compress(byte[] uncompressed, int offset, int len, byte[] compressed, int offCompressed) throws IOException;

        int getMaxCompressedLength(int len);
    }

    private static volatile CompDecomp snappy = new Iq80();

    private Snappy() {
    }

    public static void setSnappy(CompDecomp compDecomp) {
        snappy = compDecomp;
    }

    public static CompDecomp getSnappy() {
        return snappy;
    }

    private static final class Iq80 implements CompDecomp {
        @Override
        public int uncompress(byte[] compressed, int offA, int lengthComp, byte[] uncompressed, int offB) throws IOException {
            try {
                return org.iq80.snappy.Snappy.uncompress(compressed, offA, lengthComp, uncompressed, offB);
            } catch (RuntimeException e) {
                throw new IOException("failed to uncompress", e);
            }
        }

        @Override
        public byte[] uncompress(byte[] compressed, int off, int len) throws IOException {
            try {
                return org.iq80.snappy.Snappy.uncompress(compressed, off, len);
            } catch (RuntimeException e) {
                throw new IOException("failed to uncompress", e);
            }
        }

        @Override
        public int compress(byte[] uncompressed, int offset, int len, byte[] compressed, int offCompressed) {
            return org.iq80.snappy.Snappy.compress(uncompressed, offset, len, compressed, offCompressed);
        }

        @Override
        public int getMaxCompressedLength(int len) {
            return org.iq80.snappy.Snappy.maxCompressedLength(len);
        }
    }
}
