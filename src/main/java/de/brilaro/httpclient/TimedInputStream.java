package de.brilaro.httpclient;

import de.brilaro.core.concurrent.ThreadUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Implementation of {@link InputStream} which times out.
 */
public class TimedInputStream extends InputStream {
    /**
     * Every read runs on exec and is waited on for at most toRead milliseconds; toClose bounds the
     * wait for the pool to stop in close.
     */
    private final InputStream stream;
    private final ExecutorService exec;
    private long toRead;
    private long toClose;
    private boolean destroyPool;
    /**
     * A read still running on exec, which fills pendingBuf; the bytes before pendingPos were
     * handed out already. A read that timed out stays here, so its bytes are not lost.
     */
    private Future<Integer> pending;
    private byte[] pendingBuf;
    private int pendingPos;

    /**
     * Create a new instance of TimedInputStream with the specified stream to read from
     * and the given timeout.
     * 
     * @param stream
     *            The stream to read from
     * @param timeout
     *            Time to wait for input in <code>milliseconds</code>.
     */
    public TimedInputStream(final InputStream stream, long timeout) {
        // One worker thread keeps reads in submission order. The pool is created and owned here,
        // so destroyPool is true and close shuts it down.
        this(
                Executors.newFixedThreadPool(1, runnable -> {
                    Thread thread = new Thread(ThreadUtils.getUppermostThreadGroup(), runnable);
                    // The name includes the wrapped stream's toString so the worker can be told
                    // apart in thread dumps.
                    thread.setName("TimeInputStream@" + stream);
                    return thread;
                }),
                stream, timeout, true);
    }

    /**
     * Create a new instance of TimedInputStream with the specified stream to read from
     * and the given timeout.
     * 
     * @param exec
     *            {@link ExecutorService}
     * @param stream
     *            The stream to read from
     * @param timeout
     *            Time to wait for input in <code>milliseconds</code>.
     * @param destroyPool
     *            "true" if the {@link ExecutorService} should be shutdown if
     *            {@link #close()} is called, and false when the {@link ExecutorService} was
     *            given to this implementation and is also used for other operations.
     */
    public TimedInputStream(ExecutorService exec, final InputStream stream, long timeout, boolean destroyPool) {
        // One timeout serves both reads and close.
        this.toClose = timeout;
        this.toRead = timeout;
        this.exec = exec;
        this.stream = stream;
        this.destroyPool = destroyPool;
    }

    @Override
    public int read() throws IOException {
        try {
            // The caller blocks on get, so this acts like a blocking read with a deadline.
            byte[] one = new byte[1];
            return readPending(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
        } catch (InterruptedException ex) {
            // Set the interrupt flag again, since read may only throw IOException and the
            // interruption would otherwise be lost.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        } catch (ExecutionException ex) {
            // The exception thrown by the wrapped stream is the cause.
            throw new IOException(ex);
        } catch (TimeoutException ex) {
            // SocketTimeoutException extends InterruptedIOException, so code that handles socket
            // timeouts handles this too.
            throw new SocketTimeoutException();
        }
    }

    @Override
    public int read(final byte[] b) throws IOException {
        try {
            // The returned count comes from the wrapped stream, -1 at end of stream.
            return readPending(b, 0, b.length);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        } catch (ExecutionException ex) {
            throw new IOException(ex);
        } catch (TimeoutException ex) {
            throw new SocketTimeoutException();
        }
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        try {
            return readPending(b, off, len);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        } catch (ExecutionException ex) {
            throw new IOException(ex);
        } catch (TimeoutException ex) {
            throw new SocketTimeoutException();
        }
    }

    /**
     * Reads on exec into a buffer of its own and copies to b. A read that timed out is not started
     * again: the next read waits for it and takes its bytes.
     */
    private int readPending(final byte[] b, final int off, final int len) throws InterruptedException, ExecutionException, TimeoutException {
        if (pending == null) {
            byte[] buf = new byte[len];
            pending = exec.submit(() -> stream.read(buf, 0, buf.length));
            pendingBuf = buf;
            pendingPos = 0;
        }
        int n;
        try {
            n = pending.get(toRead, TimeUnit.MILLISECONDS);
        } catch (ExecutionException ex) {
            // The wrapped stream failed; the next read tries anew.
            pending = null;
            throw ex;
        }
        if (n <= 0) {
            pending = null;
            return n;
        }
        int count = Math.min(n - pendingPos, len);
        System.arraycopy(pendingBuf, pendingPos, b, off, count);
        pendingPos += count;
        if (pendingPos == n) {
            pending = null;
        }
        return count;
    }

    @Override
    public void close() throws IOException {
        // With a shared executor close returns at once, and neither the pool nor the wrapped
        // stream is touched.
        if (!destroyPool) {
            return;
        }
        // shutdown refuses new reads but lets a running one finish. awaitTermination then waits at
        // most toClose milliseconds.
        exec.shutdown();
        try {
            exec.awaitTermination(toClose, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        } finally {
            // Runs even when the wait is interrupted, so the wrapped stream is closed either way.
            stream.close();
        }
    }
}
