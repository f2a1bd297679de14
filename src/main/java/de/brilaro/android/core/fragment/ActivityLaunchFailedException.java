package de.brilaro.android.core.fragment;

/**
 * An activity started for a result could not be launched.
 */
public class ActivityLaunchFailedException extends Exception {

    public ActivityLaunchFailedException(Throwable cause) {
        super(cause);
    }
}
