package de.brilaro.core.lang;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Streams values into an MD5 digest; {@link #getHash()} gives it as lower-case hex. Values are fed in a
 * fixed binary form, strings as UTF-8 with a length prefix, null as a marker.
 */
public class HashCalculator {

    private final MessageDigest mDigest;

    public HashCalculator() {
        try {
            mDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public HashCalculator update(byte[] data) {
        if (data == null) {
            return updateNull();
        }
        update(data.length);
        mDigest.update(data);
        return this;
    }

    public HashCalculator update(String s) {
        if (s == null) {
            return updateNull();
        }
        return update(s.getBytes(StandardCharsets.UTF_8));
    }

    public HashCalculator update(int v) {
        mDigest.update(new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v});
        return this;
    }

    public HashCalculator update(long v) {
        update((int) (v >>> 32));
        return update((int) v);
    }

    public HashCalculator update(float v) {
        return update(Float.floatToIntBits(v));
    }

    public HashCalculator update(double v) {
        return update(Double.doubleToLongBits(v));
    }

    public HashCalculator update(boolean v) {
        mDigest.update((byte) (v ? 1 : 0));
        return this;
    }

    public HashCalculator update(Hashable h) {
        if (h == null) {
            return updateNull();
        }
        h.hash(this);
        return this;
    }

    public HashCalculator update(Iterable<? extends Hashable> list) {
        if (list == null) {
            return updateNull();
        }
        for (Hashable h : list) {
            update(h);
        }
        return this;
    }

    private HashCalculator updateNull() {
        mDigest.update((byte) 0xFF);
        return this;
    }

    public String getHash() {
        return new String(Hex.encodeHex(mDigest.digest()));
    }
}
