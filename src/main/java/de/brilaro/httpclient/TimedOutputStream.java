package de.brilaro.httpclient;

import de.brilaro.core.concurrent.ThreadUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Implementation of {@link OutputStream} which times out.
 */
public class TimedOutputStream extends OutputStream {
    /**
     * Every write runs on exec and is waited on for at most toWrite milliseconds; toClose bounds
     * the wait for the pool to stop in close.
     */
    private final OutputStream stream;
    private final ExecutorService exec;
    private long toWrite;
    private long toClose;
    private boolean destroyPool;

    /**
     * Create a new instance of TimedOutputStream with the specified stream to write to
     * and the given timeout.
     *
     * @param stream
     *            The stream to write to
     * @param timeout
     *            Time to wait for each write in <code>milliseconds</code>.
     */
    public TimedOutputStream(final OutputStream stream, long timeout) {
        // One worker thread keeps writes in submission order, so bytes reach the wrapped stream in
        // the order they were written. The pool is owned here, hence destroyPool is true.
        this(
                Executors.newFixedThreadPool(1, runnable -> {
                    Thread thread = new Thread(ThreadUtils.getUppermostThreadGroup(), runnable);
                    // The name includes the wrapped stream's toString so the worker can be told
                    // apart in thread dumps.
                    thread.setName("TimeOutputStream@" + stream);
                    return thread;
                }),
                stream, timeout, true);
    }

    /**
     * Create a new instance of TimedOutputStream with the specified stream to write to
     * and the given timeout.
     *
     * @param exec
     *            {@link ExecutorService}
     * @param stream
     *            The stream to write to
     * @param timeout
     *            Time to wait for each write in <code>milliseconds</code>.
     * @param destroyPool
     *            "true" if the {@link ExecutorService} should be shutdown if
     *            {@link #close()} is called, and false when the {@link ExecutorService} was
     *            given to this implementation and is also used for other operations.
     */
    public TimedOutputStream(ExecutorService exec, final OutputStream stream, long timeout, boolean destroyPool) {
        // One timeout serves both writes and close.
        this.toClose = timeout;
        this.toWrite = timeout;
        this.exec = exec;
        this.stream = stream;
        this.destroyPool = destroyPool;
    }

    @Override
    public void write(int b) throws IOException {
        // Returning null makes the lambda a Callable, which may throw the checked IOException
        // from write; a Runnable could not.
        Future<?> future = exec.submit(() -> {
            stream.write(b);
            return null;
        });
        try {
            future.get(toWrite, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            // Set the interrupt flag again, since write may only throw IOException and the
            // interruption would otherwise be lost.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        } catch (ExecutionException ex) {
            // The exception thrown by the wrapped stream is the cause.
            throw new IOException(ex);
        } catch (TimeoutException ex) {
            // The timed-out write is cancelled, so it does not complete after the caller was told
            // it failed. SocketTimeoutException extends InterruptedIOException, so code that
            // handles socket timeouts handles this too.
            future.cancel(true);
            throw new SocketTimeoutException();
        }
    }

    @Override
    public void write(final byte[] b) throws IOException {
        Future<?> future = exec.submit(() -> {
            stream.write(b);
            return null;
        });
        try {
            future.get(toWrite, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        } catch (ExecutionException ex) {
            throw new IOException(ex);
        } catch (TimeoutException ex) {
            future.cancel(true);
            throw new SocketTimeoutException();
        }
    }

    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
        Future<?> future = exec.submit(() -> {
            stream.write(b, off, len);
            return null;
        });
        try {
            future.get(toWrite, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        } catch (ExecutionException ex) {
            throw new IOException(ex);
        } catch (TimeoutException ex) {
            future.cancel(true);
            throw new SocketTimeoutException();
        }
    }

    @Override
    public void flush() throws IOException {
        Future<?> future = exec.submit(() -> {
            stream.flush();
            return null;
        });
        try {
            future.get(toWrite, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        } catch (ExecutionException ex) {
            throw new IOException(ex);
        } catch (TimeoutException ex) {
            future.cancel(true);
            throw new SocketTimeoutException();
        }
    }

    @Override
    public void close() throws IOException {
        // With a shared executor close returns at once. The wrapped stream is neither flushed nor
        // closed.
        if (!destroyPool) {
            return;
        }
        // shutdown refuses new writes but lets a running one finish. awaitTermination then waits
        // at most toClose milliseconds.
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
