package de.brilaro.android.core.ui.dialogs;

/**
 * A dialog showing a message.
 */
public interface DialogMessage extends Dialog {

    @Override
    DialogMessage show();
}
