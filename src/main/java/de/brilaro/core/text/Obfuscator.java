package de.brilaro.core.text;

/**
 * Masks secrets and personal data for logs.
 */
public final class Obfuscator {

    private Obfuscator() {
    }

    /**
     * @return the first and last character with '*' between (only '*' for up to 4 characters), "null" for null
     */
    public static String obfuscateString(String s) {
        if (s == null) {
            return "null";
        }
        int n = s.length();
        if (n <= 4) {
            return stars(n);
        }
        return s.charAt(0) + stars(n - 2) + s.charAt(n - 1);
    }

    /**
     * @return the address with the name before '@' masked, the domain kept
     */
    public static String obfuscateEmail(String email) {
        if (email == null) {
            return "null";
        }
        int at = email.lastIndexOf('@');
        if (at < 0) {
            return obfuscateString(email);
        }
        return obfuscateString(email.substring(0, at)) + email.substring(at);
    }

    private static String stars(int n) {
        StringBuilder b = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            b.append('*');
        }
        return b.toString();
    }
}
