package com.brilaro.wiz.exception;

import java.io.IOException;

public class NotUniqueException extends IOException {
    public NotUniqueException(String message) {
        super(message);
    }

    public NotUniqueException(String message, Throwable cause) {
        super(message, cause);
    }
}
