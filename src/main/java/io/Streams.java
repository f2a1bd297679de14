package io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import std.ExceptionalFunction;

/**
 * Stream helpers.
 */
public final class Streams {
    private static final int BUFFER_SIZE = 8192;

    private Streams() {
    }

    public enum OpenMode {
        /**
         * read only
         */
        R("r"),
        /**
         * read and write
         */
        RW("rw");

        private final String mMode;

        OpenMode(String mode) {
            mMode = mode;
        }
    }

    /**
     * Copies the stream to the end; neither stream is closed.
     *
     * @return the number of bytes copied
     */
    public static long transfer(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long total = 0;
        int n;
        while ((n = in.read(buffer)) >= 0) {
            out.write(buffer, 0, n);
            total += n;
        }
        out.flush();
        return total;
    }

    public static byte[] readFully(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        transfer(in, out);
        return out.toByteArray();
    }

    /**
     * Writes the file through a temporary file beside it which replaces the file only when the
     * writer returned without an exception.
     *
     * @return what the writer returned
     */
    public static <R> R writeFile(File file, ExceptionalFunction<R, OutputStream, IOException> writer) throws IOException {
        File tmp = new File(file.getAbsoluteFile().getParentFile(), file.getName() + ".tmp");
        R res;
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            res = writer.apply(out);
            out.flush();
            out.getFD().sync();
        } catch (IOException | RuntimeException | Error e) {
            tmp.delete();
            throw e;
        }
        java.nio.file.Files.move(tmp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return res;
    }

    public static RandomAccess openRandomAccessFile(File file, OpenMode mode) throws IOException {
        return new RandomAccess(new RandomAccessFile(file, mode.mMode));
    }

    /**
     * Discards all it gets.
     */
    public static class NullOutputStream extends OutputStream {
        @Override
        public void write(int b) {
        }

        @Override
        public void write(byte[] b, int off, int len) {
        }
    }

    /**
     * Hands all calls to another stream; subclasses override what they watch.
     */
    public static class DelegatedInputStream extends FilterInputStream {
        public DelegatedInputStream(InputStream in) {
            super(in);
        }
    }
}
