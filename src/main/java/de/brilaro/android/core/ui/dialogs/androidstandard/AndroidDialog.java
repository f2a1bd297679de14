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
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogContent;
import de.brilaro.android.core.ui.dialogs.DialogMessage;
import de.brilaro.android.core.ui.dialogs.LocToAnchor;

/**
 * A framework dialog over an android AlertDialog, made by the default builders.
 */
class AndroidDialog implements DialogMessage, DialogContent {

    private final AlertDialog mDialog;
    private final View        mContent;
    private ListenerOnDismiss<? extends Dialog> mOnDismiss;
    private boolean           mCancelled;
    private DialogBuilderContent.SizeSpec mSizeSpec;
    private View        mAnchor;
    private LocToAnchor mLocToAnchor;

    private ListenerOnBackButton mOnBack;

    AndroidDialog(AlertDialog dialog, View content) {
        mDialog = dialog;
        mContent = content;
        mDialog.setOnKeyListener((d, keyCode, event) -> {
            if (keyCode == android.view.KeyEvent.KEYCODE_BACK && mOnBack != null) {
                if (event.getAction() == android.view.KeyEvent.ACTION_UP) {
                    mOnBack.onBackPressed(this);
                }
                return true;
            }
            return false;
        });
        mDialog.setOnCancelListener(d -> mCancelled = true);
        mDialog.setOnDismissListener(d -> {
            if (mOnDismiss != null) {
                ((ListenerOnDismiss) mOnDismiss).onDismiss(this, mCancelled);
            }
        });
    }

    void setSizeSpec(DialogBuilderContent.SizeSpec spec) {
        mSizeSpec = spec;
    }

    void setBackButtonListener(ListenerOnBackButton listener) {
        mOnBack = listener;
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
            de.brilaro.core.math.Vec2i size = mSizeSpec.getSpec(getContext(), m.widthPixels, m.heightPixels);
            if (size.x > 0) {
                lp.width = size.x;
            }
            if (size.y > 0) {
                lp.height = size.y;
            }
            Integer maxWidth = mSizeSpec.getContentMaxWidth();
            if (maxWidth != null && (lp.width <= 0 || lp.width > maxWidth)) {
                lp.width = Math.min(maxWidth, m.widthPixels);
            }
            Integer maxHeight = mSizeSpec.getContentMaxHeight();
            if (maxHeight != null && (lp.height <= 0 || lp.height > maxHeight)) {
                lp.height = Math.min(maxHeight, m.heightPixels);
            }
            if (mContent != null) {
                if (mSizeSpec.getContentMinWidth() != null) {
                    mContent.setMinimumWidth(mSizeSpec.getContentMinWidth());
                }
                if (mSizeSpec.getContentMinHeight() != null) {
                    mContent.setMinimumHeight(mSizeSpec.getContentMinHeight());
                }
            }
        }
        if (mAnchor != null) {
            int[] loc = new int[2];
            mAnchor.getLocationOnScreen(loc);
            Rect r = new Rect(loc[0], loc[1], loc[0] + mAnchor.getWidth(), loc[1] + mAnchor.getHeight());
            lp.gravity = Gravity.TOP | Gravity.START;
            lp.x = r.left;
            int dialogHeight = 0;
            if (mLocToAnchor == LocToAnchor.ABOVE_ANCHOR) {
                View decor = window.getDecorView();
                int wSpec = lp.width > 0
                        ? View.MeasureSpec.makeMeasureSpec(lp.width, View.MeasureSpec.EXACTLY)
                        : View.MeasureSpec.makeMeasureSpec(m.widthPixels, View.MeasureSpec.AT_MOST);
                int hSpec = lp.height > 0
                        ? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
                        : View.MeasureSpec.makeMeasureSpec(m.heightPixels, View.MeasureSpec.AT_MOST);
                decor.measure(wSpec, hSpec);
                dialogHeight = decor.getMeasuredHeight();
            }
            lp.y = mLocToAnchor == LocToAnchor.ABOVE_ANCHOR ? Math.max(0, r.top - dialogHeight) : r.bottom;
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
    public AndroidDialog setOnDismissListener(ListenerOnDismiss<? extends Dialog> listener) {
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
