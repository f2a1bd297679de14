package de.brilaro.android.core.ui.dialogs;

/**
 * Told by the no-internet dialog when the user asks to try again.
 */
public interface IInternetErrorCallback {

    void onRetry();
}
