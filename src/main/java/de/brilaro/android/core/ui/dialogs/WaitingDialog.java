/*
 * Shows an AlertDialog with a spinner while a reference count is above zero: it is shown on the
 * step from 0 to 1 and dismissed on the step back to 0. Dialog and bar work runs through main.run,
 * and the AtomicInteger count can change on any thread.
 */
package de.brilaro.android.core.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ProgressBar;

import de.brilaro.android.core.R;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.ProgressCallback;

import java.util.concurrent.atomic.AtomicInteger;

public class WaitingDialog {
    AlertDialog mDialog;
    ProgressBar mProgressBar;
    AtomicInteger mRefCount = new AtomicInteger();
    Context mContext;

    /**
     * Starts with one reference, so the dialog is shown at once; the build is handed to main.run
     * before addRef and forwardCancellation hand over their work on mDialog.
     */
    public WaitingDialog(Context ctx, boolean cancelable, CharSequence msg, final Thread t) {
        mContext = ctx;
        main.run(() -> buildDialog(cancelable, msg));
        addRef();
        forwardCancellation(t);
    }
    public WaitingDialog(Context ctx, boolean cancelable, final Thread t) {
        this(ctx, cancelable, ctx.getText(R.string.please_wait), t);
    }


    protected void buildDialog(boolean cancelable, CharSequence msg) {
        mProgressBar = new ProgressBar(mContext);
        mProgressBar.setIndeterminate(true);

        // The bottom padding is three times the others: a padding of 8 gives 8, 8, 8 and 24.
        int pad = UIProperties.GetPadding();
        mProgressBar.setPadding(pad, pad, pad, pad * 3);

        mDialog = new AlertDialog.Builder(mContext)
                .setMessage(msg)
                .setCancelable(cancelable)
                .setView(mProgressBar)
                .create();
    }

    /**
     * Switches the bar to determinate mode; fractions are scaled to percent, and the int cast
     * truncates, so 0.425f becomes 42.
     */
    public ProgressCallback<Float> getProgressCallback() {
        main.run(() -> mProgressBar.setIndeterminate(false));
        return new ProgressCallback<Float>() {
            @Override
            public void notifyProgress(final Float progress) {
                final int scaledProgress = (int) (progress * 100);
                main.run(() -> mProgressBar.setProgress(scaledProgress));
            }

            @Override
            public void interrupt() {
                throw new NotYetImplementedException();
            }

            @Override
            public boolean isInterrupted() {
                return false;
            }
        };
    }


    public void forwardCancellation(final Thread t) {
        // A null thread installs no listener. Only a dismissal while references are held
        // interrupts t; release() dismisses the dialog only after the count reaches 0.
        if (t != null) {
            main.run(() -> mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (mRefCount.get() > 0) {
                        t.interrupt();
                    }
                }
            }));
        }
    }

    public void addRef() {
        // Only the step from 0 to 1 schedules show(), and the count is checked again in that work,
        // so a release in between keeps the dialog hidden.
        int ref = mRefCount.incrementAndGet();
        if (ref == 1) {
            main.run(() -> { if (mRefCount.get() > 0) mDialog.show(); });
        }
    }

    public void release() {
        // Only the step from 1 to 0 schedules dismiss(), rechecked in the same way; extra releases
        // make the count negative and never dismiss.
        int ref = mRefCount.decrementAndGet();
        if (ref == 0) {
            main.run(() -> { if (mRefCount.get() == 0) mDialog.dismiss(); });
        }
    }
}
