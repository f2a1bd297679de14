package de.brilaro.core.io;

/**
 * A byte array output stream that hands out its buffer without copying.
 */
public class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {

    /**
     * @return the internal buffer; only the first {@link #getSize()} bytes are written data
     */
    public byte[] getBackingBuffer() {
        return buf;
    }

    public int getSize() {
        return count;
    }
}
