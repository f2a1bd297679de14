package de.brilaro.android.core.ui.dialogs;

import android.content.Context;

/**
 * A dialog made by a builder of the {@link DialogBuilderFactory}.
 */
public interface Dialog {

    /** Told once the dialog is gone; closedByUser is true when the user cancelled it. */
    @FunctionalInterface
    interface OnDismissListener {
        void onDismiss(Dialog dialog, boolean closedByUser);
    }

    Dialog show();

    void dismiss();

    boolean isShowing();

    Dialog setOnDismissListener(OnDismissListener listener);

    Context getContext();
}
