package de.brilaro.core.lang;

public class OutOfMemoryRuntimeException extends RuntimeException {

    public OutOfMemoryRuntimeException() {
    }

    public OutOfMemoryRuntimeException(String message) {
        super(message);
    }

    public OutOfMemoryRuntimeException(Throwable cause) {
        super(cause);
    }
}
