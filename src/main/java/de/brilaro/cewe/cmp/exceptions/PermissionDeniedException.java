package de.brilaro.cewe.cmp.exceptions;

import de.brilaro.cewe.cmp.CMPErrType;

/**
 * Wrong credentials or no right to the object; optionally tells which CMP error type caused it.
 */
public class PermissionDeniedException extends CMPException {
    private final CMPErrType mCmpErrType;

    public PermissionDeniedException(String message) {
        super(message);
        mCmpErrType = null;
    }

    public PermissionDeniedException(Throwable cause) {
        super(cause);
        mCmpErrType = null;
    }

    public PermissionDeniedException(Throwable cause, CMPErrType cmpErrType) {
        super(cause);
        mCmpErrType = cmpErrType;
    }

    public CMPErrType getCmpErrType() {
        return mCmpErrType;
    }
}
