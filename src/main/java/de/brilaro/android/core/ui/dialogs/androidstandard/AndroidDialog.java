package de.brilaro.android.core.ui.dialogs.androidstandard;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.DialogContent;
import de.brilaro.android.core.ui.dialogs.DialogMessage;
import de.brilaro.android.core.ui.dialogs.LocToAnchor;

/**
 * A framework dialog over an android AlertDialog, made by the default builders.
 */
class AndroidDialog implements DialogMessage, DialogContent {

    private final AlertDialog mDialog;
    private final View        mContent;
    private OnDismissListener mOnDismiss;
    private boolean           mCancelled;
    private DialogBuilderContent.SizeSpecDlg mSizeSpec;
    private View        mAnchor;
    private LocToAnchor mLocToAnchor;

    AndroidDialog(AlertDialog dialog, View content) {
        mDialog = dialog;
        mContent = content;
        mDialog.setOnCancelListener(d -> mCancelled = true);
        mDialog.setOnDismissListener(d -> {
            if (mOnDismiss != null) {
                mOnDismiss.onDismiss(this, mCancelled);
            }
        });
    }

    void setSizeSpec(DialogBuilderContent.SizeSpecDlg spec) {
        mSizeSpec = spec;
    }

    void setAnchor(View anchor, LocToAnchor loc) {
        mAnchor = anchor;
        mLocToAnchor = loc;
    }

    @Override
    public AndroidDialog show() {
        mCancelled = false;
        mDialog.show();
        Window window = mDialog.getWindow();
        if (window != null) {
            applyWindowSize(window);
        }
        return this;
    }

    private void applyWindowSize(Window window) {
        WindowManager.LayoutParams lp = window.getAttributes();
        DisplayMetrics m = getContext().getResources().getDisplayMetrics();
        if (mSizeSpec != null) {
            if (mSizeSpec.getWeightWidth() > 0) {
                lp.width = Math.round(m.widthPixels * mSizeSpec.getWeightWidth());
            }
            if (mContent != null) {
                mContent.setMinimumWidth(mSizeSpec.getMinWidth());
                mContent.setMinimumHeight(mSizeSpec.getMinHeight());
            }
        }
        if (mAnchor != null) {
            int[] loc = new int[2];
            mAnchor.getLocationOnScreen(loc);
            Rect r = new Rect(loc[0], loc[1], loc[0] + mAnchor.getWidth(), loc[1] + mAnchor.getHeight());
            lp.gravity = Gravity.TOP | Gravity.START;
            lp.x = r.left;
            lp.y = mLocToAnchor == LocToAnchor.ABOVE_ANCHOR ? Math.max(0, r.top - (mContent != null ? mContent.getHeight() : 0)) : r.bottom;
        }
        window.setAttributes(lp);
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
    public AndroidDialog setOnDismissListener(OnDismissListener listener) {
        mOnDismiss = listener;
        return this;
    }

    @Override
    public Context getContext() {
        return mDialog.getContext();
    }

    @Override
    public View getContentView() {
        return mContent;
    }
}
