package de.brilaro.android.core.ui.dialogs;

import android.content.Context;

import de.brilaro.android.core.ui.TextRes;

/**
 * Builds one dialog. The factory creates builders by class and calls onCreate with the Context.
 */
public interface DialogBuilder<B extends DialogBuilder<B, D>, D extends Dialog> {

    void onCreate(Context context);

    B setCancelable(boolean cancelable);

    B setTitle(TextRes title);

    B setTitle(int titleRes);

    B setTitle(CharSequence title);

    D create();
}
