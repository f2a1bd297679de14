package de.brilaro.android.core.ui.dialogs;

import android.content.Context;

/**
 * Something bound to a Context.
 */
public interface ContextContainer {

    Context getContext();
}
