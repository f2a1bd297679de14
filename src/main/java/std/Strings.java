package std;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import io.Streams;

public final class Strings {
    private Strings() {
    }

    public static String join(Object[] values, char sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(sep);
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }

    /**
     * Reads the whole stream as UTF-8; the stream stays open.
     */
    public static String readUTF(InputStream in) throws IOException {
        return new String(Streams.readFully(in), StandardCharsets.UTF_8);
    }

    public static String readUTF(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return readUTF(in);
        }
    }

    /**
     * Writes the text as UTF-8; the stream stays open.
     */
    public static void writeUTF(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    public static void writeUTF(File file, String text) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            writeUTF(out, text);
        }
    }

    /**
     * Java's modified UTF-8 (as DataOutput.writeUTF, without the length prefix): NUL as two bytes,
     * characters beyond the BMP as two 3-byte surrogates.
     */
    public static byte[] toModifiedUTF8(String str) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c >= 0x0001 && c <= 0x007F) {
                out.write(c);
            } else if (c <= 0x07FF) {
                out.write(0xC0 | ((c >> 6) & 0x1F));
                out.write(0x80 | (c & 0x3F));
            } else {
                out.write(0xE0 | ((c >> 12) & 0x0F));
                out.write(0x80 | ((c >> 6) & 0x3F));
                out.write(0x80 | (c & 0x3F));
            }
        }
        return out.toByteArray();
    }
}
