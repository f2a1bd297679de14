package de.brilaro.android.core.ui.dialogs;

import android.content.Context;

/**
 * A dialog made by a builder of the {@link DialogBuilderFactory}.
 */
public interface Dialog {

    /** Told once the dialog is gone; closedByUser is true when the user cancelled it. */
    @FunctionalInterface
    interface ListenerOnDismiss<D extends Dialog> {
        void onDismiss(D dialog, boolean closedByUser);
    }

    /** Told when the user presses back while the dialog shows. */
    @FunctionalInterface
    interface ListenerOnBackButton {
        void onBackPressed(Dialog dialog);
    }

    Dialog show();

    void dismiss();

    boolean isShowing();

    Dialog setOnDismissListener(ListenerOnDismiss<? extends Dialog> listener);

    Context getContext();
}
