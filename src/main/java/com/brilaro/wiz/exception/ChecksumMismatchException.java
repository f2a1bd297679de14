package com.brilaro.wiz.exception;

import java.io.IOException;

/**
 * Stored data does not match its recorded length or hash.
 */
public class ChecksumMismatchException extends IOException {
    public ChecksumMismatchException(long expected, long actual) {
        super("checksum mismatch: expected " + expected + " but was " + actual);
    }

    public ChecksumMismatchException(Object expected, Object actual) {
        super("checksum mismatch: expected " + expected + " but was " + actual);
    }

    public ChecksumMismatchException(String message, Throwable cause) {
        super(message, cause);
    }
}
