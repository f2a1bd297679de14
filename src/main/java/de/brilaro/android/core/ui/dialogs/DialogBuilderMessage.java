package de.brilaro.android.core.ui.dialogs;

import de.brilaro.android.core.ui.TextRes;

/**
 * Builds a message dialog with buttons.
 */
public interface DialogBuilderMessage extends DialogBuilder<DialogBuilderMessage, DialogMessage> {

    DialogBuilderMessage setMessage(TextRes message);

    DialogBuilderMessage setMessage(int messageRes);

    DialogBuilderMessage setMessage(CharSequence message);

    DialogBuilderMessage addButton(TextRes text, OnClickListener listener);

    DialogBuilderMessage addButton(int textRes, OnClickListener listener);

    DialogBuilderMessage addButton(CharSequence text, OnClickListener listener);

    DialogBuilderMessage addButtonOk(OnClickListener listener);

    DialogBuilderMessage addButtonYes(OnClickListener listener);

    DialogBuilderMessage addButtonCancel(OnClickListener listener);

    DialogBuilderMessage addButtonClose(OnClickListener listener);

    DialogBuilderMessage setOnDismissListener(Dialog.ListenerOnDismiss<? extends Dialog> listener);

    /** A dialog with the title, the message and an OK button. */
    DialogMessage createMessageDialog(TextRes title, TextRes message);
}
