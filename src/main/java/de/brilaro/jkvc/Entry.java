package de.brilaro.jkvc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named fields to store under a key of a {@link Session}. Binary values are copied when set.
 */
public class Entry {

    final Map<String, Object> mFields = new LinkedHashMap<>();

    public void setString(String name, String value) {
        mFields.put(name, value);
    }

    public void setBoolean(String name, boolean value) {
        mFields.put(name, value);
    }

    public void setInt(String name, int value) {
        mFields.put(name, value);
    }

    public void setLong(String name, long value) {
        mFields.put(name, value);
    }

    public void setBytes(String name, byte[] data, int offset, int length) {
        byte[] copy = new byte[length];
        System.arraycopy(data, offset, copy, 0, length);
        mFields.put(name, copy);
    }

    /**
     * Stores the remaining bytes of the buffer (its position is not moved).
     */
    public void setByteBuffer(String name, ByteBuffer buffer) {
        ByteBuffer b = buffer.duplicate();
        byte[] copy = new byte[b.remaining()];
        b.get(copy);
        mFields.put(name, copy);
    }

    /**
     * Reads the stream to its end (not closed) and stores its bytes.
     */
    public void setBinaryStream(String name, InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
            }
            mFields.put(name, out.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
