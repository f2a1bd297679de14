package de.brilaro.android.core.error;

/**
 * Message bus interface (channel "erb") on which every error shown in a dialog is published.
 */
public interface ErrorBroadcast {

    void onShowError(String error);
}
