package de.brilaro.httpclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Stream and header helpers of the client. Header names are compared ignoring case.
 */
final class InternalUtil {

    private InternalUtil() {
    }

    static String readUTF(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        transfer(in, out);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static long transfer(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        long total = 0;
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            total += n;
        }
        return total;
    }

    private static List<String> get(Map<String, List<String>> headers, String key) {
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(key)) {
                return e.getValue();
            }
        }
        return null;
    }

    /**
     * True if a value of the header, or one of its comma separated parts, equals value (ignoring
     * case).
     */
    static boolean containsValue(Map<String, List<String>> headers, String key, String value) {
        List<String> values = get(headers, key);
        if (values != null) {
            for (String v : values) {
                for (String part : v.split(",")) {
                    if (part.trim().equalsIgnoreCase(value)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * @return the first value of the header as a number, null if absent or not a number
     */
    static Long getFirstValueAsLong(Map<String, List<String>> headers, String key) {
        List<String> values = get(headers, key);
        if (values == null || values.isEmpty()) {
            return null;
        }
        try {
            return Long.parseLong(values.get(0).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
