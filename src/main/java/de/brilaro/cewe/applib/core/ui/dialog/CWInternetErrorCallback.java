package de.brilaro.cewe.applib.core.ui.dialog;

import de.brilaro.android.core.ui.dialogs.IInternetErrorCallback;
import de.brilaro.cewe.applib.core.ui.UIController;

/**
 * The app's answer to "try again" in the no-internet view: it opens the device's network settings, so the user can
 * connect before the action is repeated.
 */
public class CWInternetErrorCallback implements IInternetErrorCallback {

    private final UIController<?> mController;

    public CWInternetErrorCallback(UIController<?> controller) {
        mController = controller;
    }

    @Override
    public void onRetry() {
        mController.openNetworkSettings();
    }
}
