package de.brilaro.core.lang;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * An input stream that reports the bytes read so far to a {@link ProgressCallback} and stops with an
 * {@link InterruptedIOException} once the callback is interrupted.
 */
public class ProgressByteStream extends FilterInputStream {

    private final ProgressCallback<ProgressBytes> mCallback;
    private final ProgressBytes mBytes;

    public ProgressByteStream(InputStream in, long total, ProgressCallback<ProgressBytes> callback) {
        super(in);
        mCallback = callback;
        mBytes = new ProgressBytes(0, total);
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b >= 0) {
            advance(1);
        }
        return b;
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        int n = super.read(buf, off, len);
        if (n > 0) {
            advance(n);
        }
        return n;
    }

    private void advance(int n) throws IOException {
        mBytes.mTransferred += n;
        if (mCallback != null) {
            mCallback.notifyProgress(mBytes);
            if (mCallback.isInterrupted()) {
                throw new InterruptedIOException("transfer interrupted");
            }
        }
    }

    /**
     * Bytes transferred so far out of a total.
     */
    public static class ProgressBytes {
        long mTransferred;
        final long mTotal;

        public ProgressBytes(long transferred, long total) {
            mTransferred = transferred;
            mTotal = total;
        }

        public long getTransferred() {
            return mTransferred;
        }

        public long getTotal() {
            return mTotal;
        }
    }
}
