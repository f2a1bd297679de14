package std;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import io.Base16;

/**
 * A {@link HashCalculator} over {@link MessageDigest}. Numbers go in big-endian, strings as UTF-8,
 * null as nothing.
 */
public class DefaultHashCalculator implements HashCalculator {
    private final MessageDigest mDigest;

    public DefaultHashCalculator(HashAlgorithm algorithm) {
        try {
            mDigest = MessageDigest.getInstance(algorithm.getJavaName());
        } catch (NoSuchAlgorithmException e) {
            throw new Panic(e);
        }
    }

    @Override
    public HashCalculator update(byte[] bytes) {
        if (bytes != null) {
            mDigest.update(bytes);
        }
        return this;
    }

    @Override
    public HashCalculator update(byte[] bytes, int offset, int len) {
        mDigest.update(bytes, offset, len);
        return this;
    }

    @Override
    public HashCalculator update(String str) {
        if (str != null) {
            mDigest.update(str.getBytes(StandardCharsets.UTF_8));
        }
        return this;
    }

    @Override
    public HashCalculator update(long value) {
        for (int i = 7; i >= 0; i--) {
            mDigest.update((byte) (value >>> (i * 8)));
        }
        return this;
    }

    @Override
    public HashCalculator update(int value) {
        for (int i = 3; i >= 0; i--) {
            mDigest.update((byte) (value >>> (i * 8)));
        }
        return this;
    }

    @Override
    public HashCalculator update(boolean value) {
        mDigest.update((byte) (value ? 1 : 0));
        return this;
    }

    @Override
    public HashCalculator update(Hashable hashable) {
        if (hashable != null) {
            hashable.hash(this);
        }
        return this;
    }

    /**
     * Hands out the digest of everything fed so far and starts over.
     */
    @Override
    public String getHash() {
        return Base16.encode(mDigest.digest());
    }

    @Override
    public void reset() {
        mDigest.reset();
    }
}
