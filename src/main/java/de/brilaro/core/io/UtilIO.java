package de.brilaro.core.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class UtilIO {

    private UtilIO() {
    }

    /**
     * Copies the stream to its end into out; neither stream is closed.
     *
     * @return the number of bytes copied
     */
    public static long transfer(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        long total = 0;
        int n;
        while ((n = in.read(buf)) >= 0) {
            out.write(buf, 0, n);
            total += n;
        }
        return total;
    }

    /**
     * Writes the stream to its end into the file (replaced); the stream is not closed.
     */
    public static long transfer(InputStream in, File dst) throws IOException {
        try (OutputStream out = new FileOutputStream(dst)) {
            return transfer(in, out);
        }
    }
}
