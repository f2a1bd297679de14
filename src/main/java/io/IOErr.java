package io;

import java.util.concurrent.TimeoutException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.nio.channels.ClosedByInterruptException;

import std.Err;

/**
 * An input/output error.
 */
public class IOErr extends Err<IOErr.IOErrType> {

    public enum IOErrType {
        Other,
        Interrupt,
        Timeout
    }

    public IOErr(IOErrType type) {
        super(type);
    }

    public IOErr(IOErrType type, String msg) {
        super(type, msg);
    }

    public IOErr(IOErrType type, Err<?> cause) {
        super(type, cause);
    }

    public IOErr(IOErrType type, Throwable cause) {
        super(type, cause);
    }

    public IOErr(IOErrType type, String msg, Throwable cause) {
        super(type, msg, cause);
    }

    /**
     * Timeouts become {@link IOErrType#Timeout}, interrupted transfers {@link IOErrType#Interrupt}
     * (the first such in the cause chain wins), all else {@link IOErrType#Other}; the message of
     * the exception is kept.
     */
    public static IOErr fromException(Exception e) {
        return new IOErr(typeOf(e), e.getMessage(), e);
    }

    /**
     * @return the type of the first timeout or interrupt in the cause chain, else Other
     */
    private static IOErrType typeOf(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof SocketTimeoutException || t instanceof TimeoutException) {
                return IOErrType.Timeout;
            }
            if (t instanceof InterruptedIOException || t instanceof ClosedByInterruptException
                    || t instanceof InterruptedException) {
                return IOErrType.Interrupt;
            }
        }
        return IOErrType.Other;
    }
}
