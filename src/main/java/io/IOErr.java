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
     * Timeouts become {@link IOErrType#Timeout}, interrupted transfers {@link IOErrType#Interrupt},
     * all else {@link IOErrType#Other}; the message of the exception is kept.
     */
    public static IOErr fromException(Exception e) {
        IOErrType type;
        if (e instanceof SocketTimeoutException || e instanceof TimeoutException) {
            type = IOErrType.Timeout;
        } else if (e instanceof InterruptedIOException || e instanceof ClosedByInterruptException
                || e instanceof InterruptedException) {
            type = IOErrType.Interrupt;
        } else {
            type = IOErrType.Other;
        }
        return new IOErr(type, e.getMessage(), e);
    }
}
