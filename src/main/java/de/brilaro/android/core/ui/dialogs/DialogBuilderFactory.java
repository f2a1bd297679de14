package de.brilaro.android.core.ui.dialogs;

import android.content.Context;

import de.brilaro.android.core.ui.TextRes;

import de.brilaro.android.core.ui.dialogs.androidstandard.DefaultDialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.androidstandard.DefaultDialogBuilderError;
import de.brilaro.android.core.ui.dialogs.androidstandard.DefaultDialogBuilderMessage;

/**
 * Makes the dialog builders of the app. Each kind of builder is a class registered here (the
 * Android standard ones by default); every new* call instantiates it and calls onCreate.
 */
public final class DialogBuilderFactory {

    private static final DialogBuilderFactory sInstance = new DialogBuilderFactory();

    private Class<? extends DialogBuilderMessage> mMessage  = DefaultDialogBuilderMessage.class;
    private Class<? extends DialogBuilderError>   mError    = DefaultDialogBuilderError.class;
    private Class<? extends DialogBuilderContent> mContent  = DefaultDialogBuilderContent.class;
    private Class<? extends DialogBuilderArray>   mArray;
    private Class<? extends DialogBuilderNumber>  mNumber;
    private Class<? extends DialogBuilder>        mProgress = DefaultDialogBuilderContent.class;

    private DialogBuilderFactory() {
    }

    public static DialogBuilderFactory getInstance() {
        return sInstance;
    }

    public synchronized void setDialogBuilderMessage(Class<? extends DialogBuilderMessage> c) {
        mMessage = c;
    }

    public synchronized void setDialogBuilderError(Class<? extends DialogBuilderError> c) {
        mError = c;
    }

    public synchronized void setDialogBuilderContent(Class<? extends DialogBuilderContent> c) {
        mContent = c;
    }

    public synchronized void setDialogBuilderArray(Class<? extends DialogBuilderArray> c) {
        mArray = c;
    }

    public synchronized void setDialogBuilderNumber(Class<? extends DialogBuilderNumber> c) {
        mNumber = c;
    }

    public synchronized void setDialogBuilderProgress(Class<? extends DialogBuilder> c) {
        mProgress = c;
    }

    public DialogBuilderMessage newDialogBuilderMessage(Context ctx) {
        return create(mMessage, ctx);
    }

    public DialogBuilderError newDialogBuilderError(Context ctx) {
        return create(mError, ctx);
    }

    public DialogBuilderContent newDialogBuilderContent(Context ctx) {
        return create(mContent, ctx);
    }

    public DialogBuilderArray newDialogBuilderArray(Context ctx) {
        return create(mArray, ctx);
    }

    public DialogBuilderNumber newDialogBuilderNumber(Context ctx) {
        return create(mNumber, ctx);
    }

    public DialogBuilder newDialogBuilderProgress(Context ctx) {
        return create(mProgress, ctx);
    }

    private static DialogBuilderMessage message(Context ctx, TextRes title, TextRes message) {
        DialogBuilderMessage b = getInstance().newDialogBuilderMessage(ctx);
        if (title != null) {
            b.setTitle(title);
        }
        return b.setMessage(message);
    }

    /** Shows a message with an OK button that closes it. */
    public static DialogMessage showMessageDialog(Context ctx, TextRes title, TextRes message) {
        return message(ctx, title, message).addButtonOk(Dialog::dismiss).create().show();
    }

    /** Shows a question with the buttons Yes and No (in this order). */
    public static Dialog showYesNoDialog(Context ctx, TextRes title, TextRes message, OnClickListener yes, OnClickListener no) {
        return message(ctx, title, message).addButtonYes(yes).addButton(TextRes.from(android.R.string.no), no).create().show();
    }

    /** Shows a question with the buttons No and Yes (in this order). */
    public static Dialog showNoYesDialog(Context ctx, TextRes title, TextRes message, OnClickListener no, OnClickListener yes) {
        return message(ctx, title, message).addButton(TextRes.from(android.R.string.no), no).addButtonYes(yes).create().show();
    }

    private synchronized <T extends DialogBuilder> T create(Class<? extends T> c, Context ctx) {
        if (c == null) {
            throw new IllegalStateException("no dialog builder registered");
        }
        try {
            T builder = c.getDeclaredConstructor().newInstance();
            builder.onCreate(ctx);
            return builder;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create dialog builder " + c.getName(), e);
        }
    }
}
