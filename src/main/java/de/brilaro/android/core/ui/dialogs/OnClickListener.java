package de.brilaro.android.core.ui.dialogs;

/**
 * Click on a button of a dialog.
 */
@FunctionalInterface
public interface OnClickListener {

    void onClick(Dialog dialog);
}
