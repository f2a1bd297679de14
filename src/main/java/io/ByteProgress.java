package io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import std.concurrent.Progress;

/**
 * Progress of a byte transfer: bytes done of a total, and the bytes of the last step.
 */
public final class ByteProgress {
    private final long mTotal;
    private final long mDone;
    private final long mDelta;

    private ByteProgress(long total, long done, long delta) {
        mTotal = total;
        mDone = done;
        mDelta = delta;
    }

    public static ByteProgress create(long total) {
        return new ByteProgress(total, 0, 0);
    }

    /**
     * @return the share done, 0..1 (0 for an empty total)
     */
    public float getProgress() {
        if (mTotal <= 0) {
            return 0f;
        }
        return Math.min(1f, (float) ((double) mDone / mTotal));
    }

    /**
     * @return the bytes of the last step
     */
    public long getDelta() {
        return mDelta;
    }

    /**
     * @return the progress after delta more bytes
     */
    public ByteProgress transfer(long delta) {
        return new ByteProgress(mTotal, mDone + delta, delta);
    }

    /**
     * @return a stream writing into out that publishes each write to the progress (which may be
     * null)
     */
    public static OutputStream wrap(OutputStream out, long total, Progress<ByteProgress> progress) {
        return new FilterOutputStream(out) {
            private ByteProgress mState = create(total);

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                step(1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                step(len);
            }

            private void step(long n) {
                mState = mState.transfer(n);
                if (progress != null) {
                    progress.publishProgress(mState);
                }
            }
        };
    }
}
