package de.brilaro.android.core.ui.dialogs.fullscreendialog;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import de.brilaro.android.core.ui.dialogs.Dialog;

/**
 * A dialog covering the screen (or wrapping its content): a bar with a back arrow, the title and
 * an optional next button above the content. With auto dismiss, back and next close the dialog
 * after their listeners; a persistent dialog stays through configuration changes of its window.
 */
public class FullscreenDialog implements Dialog {

    private final android.app.Dialog mDialog;
    private final boolean mAutoDismiss;
    private ListenerOnDismiss<? extends Dialog> mOnDismiss;
    private ListenerOnBackButton mOnBack;
    boolean mCancelled;
    /** the user closed it: back, next or cancel */
    boolean mClosedByUser;
    private boolean mPersistent;

    FullscreenDialog(Context context, View root, boolean fullscreen, boolean cancelable, boolean autoDismiss) {
        mAutoDismiss = autoDismiss;
        mDialog = new android.app.Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(root);
        mDialog.setCancelable(cancelable);
        if (fullscreen && mDialog.getWindow() != null) {
            mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        mDialog.setOnKeyListener((d, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_BACK) {
                return false;
            }
            if (event.getAction() == KeyEvent.ACTION_UP) {
                pressBack();
            }
            return true;
        });
        mDialog.setOnCancelListener(d -> mCancelled = mClosedByUser = true);
        mDialog.setOnDismissListener(d -> {
            if (mOnDismiss != null) {
                ((ListenerOnDismiss) mOnDismiss).onDismiss(this, mCancelled);
            }
        });
    }

    void setBackButtonListener(ListenerOnBackButton listener) {
        mOnBack = listener;
    }

    /** The back arrow or the back key: the listener, then (auto dismiss) closing. */
    void pressBack() {
        mClosedByUser = true;
        if (mOnBack != null) {
            mOnBack.onBackPressed(this);
        }
        if (mAutoDismiss) {
            mCancelled = true;
            dismiss();
        }
    }

    boolean isAutoDismiss() {
        return mAutoDismiss;
    }

    /** Whether the dialog closed without the user closing it (back, next or cancel). */
    public static boolean isAutoClosing(FullscreenDialog dialog) {
        return dialog != null && !dialog.mClosedByUser;
    }

    public void setPersistent(boolean persistent) {
        mPersistent = persistent;
        mDialog.setCanceledOnTouchOutside(!persistent);
    }

    @Override
    public FullscreenDialog show() {
        mCancelled = mClosedByUser = false;
        mDialog.show();
        return this;
    }

    @Override
    public void dismiss() {
        mDialog.dismiss();
    }

    @Override
    public boolean isShowing() {
        return mDialog.isShowing();
    }

    @Override
    public FullscreenDialog setOnDismissListener(ListenerOnDismiss<? extends Dialog> listener) {
        mOnDismiss = listener;
        return this;
    }

    @Override
    public Context getContext() {
        return mDialog.getContext();
    }
}
