package com.brilaro.wiz.exception;

import java.io.IOException;

public class PullException extends IOException {
    public PullException(String message) {
        super(message);
    }

    public PullException(String message, Throwable cause) {
        super(message, cause);
    }
}
