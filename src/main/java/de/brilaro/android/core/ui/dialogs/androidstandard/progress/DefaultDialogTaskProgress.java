package de.brilaro.android.core.ui.dialogs.androidstandard.progress;

import android.content.Context;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogContent;
import de.brilaro.android.core.ui.dialogs.DialogTaskProgress;

/**
 * The progress dialog: a content dialog showing a ViewProgressTaskList. Dismissing it forgets it
 * as the progress dialog of its Context.
 */
public class DefaultDialogTaskProgress implements DialogTaskProgress {

    private final DialogContent        mDialog;
    private final ViewProgressTaskList mList;
    private ListenerOnDismiss<? extends Dialog> mOnDismiss;

    public DefaultDialogTaskProgress(DialogContent dialog, ViewProgressTaskList list) {
        mDialog = dialog;
        mList = list;
        mDialog.setOnDismissListener((d, byUser) -> {
            TaskListener.getInstance().removeDialogInstance(getContext(), this);
            if (mOnDismiss != null) {
                ((ListenerOnDismiss) mOnDismiss).onDismiss(this, byUser);
            }
        });
    }

    @Override
    public ViewProgressTaskList getCurrentView() {
        return mList;
    }

    @Override
    public Dialog show() {
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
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
    public Dialog setOnDismissListener(ListenerOnDismiss<? extends Dialog> listener) {
        mOnDismiss = listener;
        return this;
    }

    @Override
    public Context getContext() {
        return mDialog.getContext();
    }
}
