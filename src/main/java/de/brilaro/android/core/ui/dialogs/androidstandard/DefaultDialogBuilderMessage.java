package de.brilaro.android.core.ui.dialogs.androidstandard;

import android.widget.TextView;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.DialogMessage;

/**
 * Message dialog of the Android standard look.
 */
public class DefaultDialogBuilderMessage extends AbsDefaultBuilder<DialogBuilderMessage, DialogMessage> implements DialogBuilderMessage {

    private TextRes mMessage;

    @Override
    public DialogBuilderMessage setMessage(TextRes message) {
        mMessage = message;
        return this;
    }

    @Override
    public DialogBuilderMessage setMessage(int messageRes) {
        return setMessage(TextRes.from(messageRes));
    }

    @Override
    public DialogBuilderMessage setMessage(CharSequence message) {
        return setMessage(TextRes.from(message));
    }

    @Override
    public DialogMessage createMessageDialog(TextRes title, TextRes message) {
        setTitle(title);
        setMessage(message);
        addButtonOk(dialog -> dialog.dismiss());
        return create();
    }

    @Override
    public DialogMessage create() {
        TextView text = new TextView(getContext());
        if (mMessage != null) {
            text.setText(mMessage.getText(getContext()));
        }
        return createAndroidDialog(text, text);
    }
}
