package de.brilaro.cewe.cmp.exceptions;

public class ApiDeactivatedException extends CMPException {

    public ApiDeactivatedException() {
        super();
    }

    public ApiDeactivatedException(String message) {
        super(message);
    }

    public ApiDeactivatedException(Throwable cause) {
        super(cause);
    }
}
