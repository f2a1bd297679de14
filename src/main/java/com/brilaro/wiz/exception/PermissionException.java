package com.brilaro.wiz.exception;

import java.io.IOException;

public class PermissionException extends IOException {
    public PermissionException(String message) {
        super(message);
    }

    public PermissionException(String message, Throwable cause) {
        super(message, cause);
    }
}
