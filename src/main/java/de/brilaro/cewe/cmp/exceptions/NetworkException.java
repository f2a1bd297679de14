package de.brilaro.cewe.cmp.exceptions;

public class NetworkException extends CMPException {

    public NetworkException() {
        super();
    }

    public NetworkException(String message) {
        super(message);
    }

    public NetworkException(Throwable cause) {
        super(cause);
    }
}
