package de.brilaro.android.core.ui.dialogs;

import android.view.View;

/**
 * A dialog showing a view.
 */
public interface DialogContent extends Dialog {

    @Override
    DialogContent show();

    View getContentView();
}
