package de.brilaro.cewe.xtci;

/**
 * Raised by XTCIService when a call cannot be made in the current state (no session, no login,
 * invalid input), before anything is sent.
 */
public class XTCIServiceException extends CodeException {

    private final int mErrorcode;

    public XTCIServiceException(String message) {
        this(message, 0);
    }

    public XTCIServiceException(String message, int errorcode) {
        super(message);
        mErrorcode = errorcode;
    }

    @Override
    public int getErrorcode() {
        return mErrorcode;
    }
}
