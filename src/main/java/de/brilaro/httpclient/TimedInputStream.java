package de.brilaro.httpclient;

import de.brilaro.core.concurrent.ThreadUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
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
            return exec.submit(() -> stream.read())
                    .get(toRead, TimeUnit.MILLISECONDS);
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
            // The worker thread fills b directly. The returned count comes from the wrapped
            // stream, -1 at end of stream.
            return exec.submit(() -> stream.read(b))
                    .get(toRead, TimeUnit.MILLISECONDS);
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
            return exec.submit(() -> stream.read(b, off, len))
                    .get(toRead, TimeUnit.MILLISECONDS);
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
