package de.brilaro.core.codec.binary;

import java.nio.charset.StandardCharsets;

/**
 * Base64 with the flags of android.util.Base64.
 */
public final class Base64 {
    public static final int DEFAULT = 0;
    public static final int NO_PADDING = 1;
    public static final int NO_WRAP = 2;
    public static final int CRLF = 4;
    public static final int URL_SAFE = 8;
    public static final int NO_CLOSE = 16;

    private static final int LINE_LENGTH = 76;

    private Base64() {
    }

    public static String encodeToString(byte[] input, int flags) {
        java.util.Base64.Encoder enc = (flags & URL_SAFE) != 0 ? java.util.Base64.getUrlEncoder() : java.util.Base64.getEncoder();
        if ((flags & NO_PADDING) != 0) {
            enc = enc.withoutPadding();
        }
        String s = new String(enc.encode(input), StandardCharsets.US_ASCII);
        if ((flags & NO_WRAP) != 0) {
            return s;
        }
        String nl = (flags & CRLF) != 0 ? "\r\n" : "\n";
        StringBuilder b = new StringBuilder(s.length() + s.length() / LINE_LENGTH * 2 + 2);
        for (int i = 0; i < s.length(); i += LINE_LENGTH) {
            b.append(s, i, Math.min(s.length(), i + LINE_LENGTH)).append(nl);
        }
        return b.toString();
    }

    /**
     * @throws IllegalArgumentException if the text is no valid Base64
     */
    public static byte[] decode(String str, int flags) {
        String s = str.replaceAll("\\s", "");
        java.util.Base64.Decoder dec = (flags & URL_SAFE) != 0 ? java.util.Base64.getUrlDecoder() : java.util.Base64.getDecoder();
        return dec.decode(s);
    }
}
