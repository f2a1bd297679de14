package com.brilaro.wiz.exception;

import java.io.IOException;

public class LockException extends IOException {
    public LockException(String message) {
        super(message);
    }

    public LockException(Throwable cause) {
        super(cause);
    }

    public LockException(String message, Throwable cause) {
        super(message, cause);
    }
}
