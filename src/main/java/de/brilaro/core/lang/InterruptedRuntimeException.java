package de.brilaro.core.lang;

public class InterruptedRuntimeException extends RuntimeException {

    public InterruptedRuntimeException() {
    }

    public InterruptedRuntimeException(String message) {
        super(message);
    }

    public InterruptedRuntimeException(Throwable cause) {
        super(cause);
    }
}
