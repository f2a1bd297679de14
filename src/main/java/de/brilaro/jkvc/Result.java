package de.brilaro.jkvc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * The fields stored under a key, as read by {@link Session#get(String)}.
 */
public class Result {

    private final Map<String, Object> mFields;

    Result(Map<String, Object> fields) {
        mFields = fields;
    }

    public String getString(String name) {
        Object v = mFields.get(name);
        return v == null ? null : v.toString();
    }

    /**
     * @return the value, false if the field is missing
     */
    public boolean getBoolean(String name) {
        Object v = mFields.get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && Boolean.parseBoolean(v.toString());
    }

    /**
     * @return the value, 0 if the field is missing
     */
    public int getInteger(String name) {
        Object v = mFields.get(name);
        return v instanceof Number ? ((Number) v).intValue() : v == null ? 0 : Integer.parseInt(v.toString());
    }

    /**
     * @return the value, 0 if the field is missing
     */
    public long getLong(String name) {
        Object v = mFields.get(name);
        return v instanceof Number ? ((Number) v).longValue() : v == null ? 0 : Long.parseLong(v.toString());
    }

    /**
     * @return a copy of the bytes, or null if the field is missing
     */
    public byte[] getBytes(String name) {
        byte[] v = (byte[]) mFields.get(name);
        return v == null ? null : v.clone();
    }

    /**
     * Puts as many bytes of the field as fit into the buffer.
     */
    public void getBytes(String name, ByteBuffer dst) {
        byte[] v = (byte[]) mFields.get(name);
        if (v != null) {
            dst.put(v, 0, Math.min(v.length, dst.remaining()));
        }
    }

    /**
     * @return the bytes of the field as a stream, or null if the field is missing
     */
    public InputStream getBinaryStream(String name) {
        byte[] v = (byte[]) mFields.get(name);
        return v == null ? null : new ByteArrayInputStream(v);
    }
}
