package de.brilaro.android.core.fragment;

import android.content.Intent;

/**
 * An activity started for a result could not be launched, or did not answer RESULT_OK.
 */
public class ActivityLaunchFailedException extends Exception {

    private final int    mResultCode;
    private final Intent mData;

    public ActivityLaunchFailedException(Throwable cause) {
        super(cause);
        mResultCode = 0;
        mData = null;
    }

    public ActivityLaunchFailedException(int resultCode, Intent data) {
        super("activity result " + resultCode);
        mResultCode = resultCode;
        mData = data;
    }

    public int getResultCode() {
        return mResultCode;
    }

    public Intent getData() {
        return mData;
    }
}
