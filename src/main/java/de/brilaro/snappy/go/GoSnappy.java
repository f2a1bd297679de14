/*
 * Implements the Snappy compress and decompress contract by calling native functions from the
 * GoSnappy library, which is loaded when the class is initialized. The wrappers turn the natives'
 * failure markers, -1 or null, into IOException and pass every other result through unchanged. The
 * bound on compressed length comes from the pure-Java iq80 Snappy code rather than from native
 * code. The two overhead natives are public and are called directly, without that error handling.
 */
package de.brilaro.snappy.go;

import com.brilaro.wiz.compression.Snappy;

import dalvik.annotation.optimization.FastNative;

import java.io.IOException;

public class GoSnappy implements Snappy.CompDecomp {

    static {

        // If the library cannot be loaded, class initialization fails, so no instance can be
        // created and no native method is reached.
        System.loadLibrary("GoSnappy");
    }

    @Override
    public int uncompress(byte[] compressed, int offA, int lengthComp, byte[] uncompressed, int offB) throws IOException {
        int l = uncompress1(compressed, offA, lengthComp, uncompressed, offB);
        // Only -1 counts as failure; any other value, including 0, is returned to the caller.
        if (l == -1) {
            throw new IOException("failed to uncompress");
        }
        return l;
    }

    @Override
    public byte[] uncompress(byte[] compressed, int off, int len) throws IOException {
        byte[] res = uncompress2(compressed, off, len);
        // A null array from the native means failure; any non-null array is returned as is.
        if (res == null) {
            throw new IOException("failed to uncompress");
        }
        return res;
    }

    @Override
    public int compress(byte[] uncompressed, int offset, int len, byte[] compressed, int offCompressed) throws IOException {
        int l = compress1(uncompressed, offset, len, compressed, offCompressed);
        if (l == -1) {
            throw new IOException("failed to compress");
        }
        return l;
    }

    @Override
    public int getMaxCompressedLength(int len) {
        // Callers can use this to size the output array for compress.
        return org.iq80.snappy.Snappy.maxCompressedLength(len);
    }

    @FastNative
    private native static int uncompress1(byte[] compressed, int offA, int lengthComp, byte[] uncompressed, int offB);

    @FastNative
    private native static int compress1(byte[] uncompressed, int offset, int len, byte[] compressed, int offCompressed);

    @FastNative
    private native static byte[] uncompress2(byte[] compressed, int off, int len);

    /**
     * These bypass the -1 check, so their callers must interpret the raw native result themselves.
     */
    @FastNative
    public native static int uncompress1jvmoverhead(byte[] compressed, int offA, int lengthComp, byte[] uncompressed, int offB);

    @FastNative
    public native static int uncompress1cgooverhead(byte[] compressed, int offA, int lengthComp, byte[] uncompressed, int offB);
}
