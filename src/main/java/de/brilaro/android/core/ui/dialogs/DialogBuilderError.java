package de.brilaro.android.core.ui.dialogs;

import de.brilaro.android.core.ui.TextRes;

import std.Err;
import std.Optional;

/**
 * Creates a simple typical error dialog which handles an error or exception and
 * optionally allows to retry the failed operation.
 */
public interface DialogBuilderError extends DialogBuilder<DialogBuilderError, Dialog> {

    /**
     * Provides the error message, there must be at least an error instance provided.
     */
    public DialogBuilderError setMessage(TextRes msg);

    /**
     * If set, a retry button is shown, otherwise this operation
     * offers no retry functionality.
     */
    public DialogBuilderError setRetry(Runnable runnable);


    /**
     * Sets the callback which is run when the dialog is closed.
     */
    public DialogBuilderError setClose(RunClose closeCallback);

    /**
     * Supplies the error as an Err; setThrowable is the counterpart for exceptions. One of the two
     * must give the error instance that the setMessage contract requires.
     */
    public DialogBuilderError setError(Err<?> err);
    public DialogBuilderError setThrowable(Throwable throwable);

    /**
     * Gives the error source a logical name, instead of the details
     * taken from the error itself, which the user may not understand.
     */
    public DialogBuilderError setSourceNameProvider(Optional<ISourceNameProvider> provider);
    /**
     * Enables or disables the fix option.
     */
    public DialogBuilderError setFixEnabled(boolean fixEnabled);

    /**
     * @param internetErrorCallback If present, it is used for internet errors shown by the dialog.
     */
    public DialogBuilderError setInternetErrorCallback(Optional<IInternetErrorCallback> internetErrorCallback);

    /**
     * Is called when the user finished the operation.
     */
    public interface RunClose {
        /**
         * Receives userSuccessable when the dialog is closed through the callback set with
         * setClose.
         */
        void run(boolean userSuccessable);
    }
}
