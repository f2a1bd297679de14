package de.brilaro.cewe.cmp.exceptions;

public class ObjectNotFoundException extends CMPException {

    public ObjectNotFoundException() {
        super();
    }

    public ObjectNotFoundException(String message) {
        super(message);
    }

    public ObjectNotFoundException(Throwable cause) {
        super(cause);
    }
}
