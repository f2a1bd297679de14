package de.brilaro.cewe.cmp.exceptions;

public class ServiceUnavailiableException extends CMPException {

    public ServiceUnavailiableException() {
        super();
    }

    public ServiceUnavailiableException(String message) {
        super(message);
    }

    public ServiceUnavailiableException(Throwable cause) {
        super(cause);
    }
}
