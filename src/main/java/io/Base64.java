package io;

/**
 * URL-safe Base64 without padding.
 */
public final class Base64 {
    private Base64() {
    }

    public static String encode(byte[] bytes) {
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
