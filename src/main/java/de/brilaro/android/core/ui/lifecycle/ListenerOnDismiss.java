package de.brilaro.android.core.ui.lifecycle;

import de.brilaro.android.core.fragment.IFragmentDialog;

/**
 * Told when an in-window fragment dialog is dismissed.
 */
public interface ListenerOnDismiss {

    void onDismiss(IFragmentDialog dialog);
}
