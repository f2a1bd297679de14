package com.brilaro.wiz.exception;

import java.io.IOException;

public class PushException extends IOException {
    public PushException(String message) {
        super(message);
    }

    public PushException(String message, Throwable cause) {
        super(message, cause);
    }
}
