package de.brilaro.core.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import de.brilaro.core.lang.Hex;

/**
 * Hex digests (lower case) of files, strings (UTF-8) and bytes.
 */
public final class UtilHash {

    private UtilHash() {
    }

    /**
     * @throws UncheckedIOException if the file cannot be read
     */
    public static String getMD5(File file) {
        return ofFile("MD5", file);
    }

    /**
     * @throws UncheckedIOException if the file cannot be read
     */
    public static String getSHA_256(File file) {
        return ofFile("SHA-256", file);
    }

    private static String ofFile(String algorithm, File file) {
        MessageDigest md = digest(algorithm);
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) >= 0) {
                md.update(buf, 0, n);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new String(Hex.encodeHex(md.digest()));
    }

    public static String getMD5(String s) {
        return new String(Hex.encodeHex(digest("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
    }

    public static String getSHA1(byte[] data) {
        return new String(Hex.encodeHex(digest("SHA-1").digest(data)));
    }

    private static MessageDigest digest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
