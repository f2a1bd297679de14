package de.brilaro.android.core.ui.dialogs.fullscreendialog;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.R;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.core.ui.lifecycle.UIController;

/**
 * Builds a {@link FullscreenDialog} around a view with a title.
 */
public class FullscreenDialogBuilder<B extends FullscreenDialogBuilder<B>> {

    private final Context mContext;
    private final CharSequence mTitle;
    private final View mContent;
    private boolean mFullscreen = true;
    private boolean mPaddings = true;
    private boolean mCancelable = true;
    private boolean mAutoDismiss = true;
    private boolean mCancelButtonVisible;
    private CharSequence mTextOk;
    private OnClickListener mNext;
    private Dialog.ListenerOnBackButton mBack;
    private Dialog.ListenerOnDismiss<? extends Dialog> mOnDismiss;

    public FullscreenDialogBuilder(Context context, CharSequence title, View content) {
        mContext = context;
        mTitle = title;
        mContent = content;
    }

    /**
     * A dialog that always covers the screen; the next button shows the text of textOkRes (none
     * with 0) and runs next.
     */
    public static FullscreenDialogBuilder buildAlwaysFullscreenDialog(UIController<?> controller, CharSequence title, View content,
                                                                      int textOkRes, OnClickListener next) {
        FullscreenDialogBuilder<?> b = new FullscreenDialogBuilder<>(controller.getContext(), title, content);
        if (textOkRes != 0) {
            b.setTextOk(textOkRes);
        }
        if (next != null) {
            b.setNextButtonListener(next);
        }
        return b;
    }

    @SuppressWarnings("unchecked")
    private B self() {
        return (B) this;
    }

    public B setNoPaddings() {
        mPaddings = false;
        return self();
    }

    /** With true the dialog wraps its content instead of covering the screen. */
    public B setFullScreenModeToWrapContent(boolean wrap) {
        mFullscreen = !wrap;
        return self();
    }

    public B setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        return self();
    }

    public B setAutoDismiss(boolean autoDismiss) {
        mAutoDismiss = autoDismiss;
        return self();
    }

    public B setCancelButtonVisible(boolean visible) {
        mCancelButtonVisible = visible;
        return self();
    }

    public B setTextOk(int textRes) {
        mTextOk = mContext.getText(textRes);
        return self();
    }

    public B setNextButtonListener(OnClickListener listener) {
        mNext = listener;
        if (mTextOk == null) {
            mTextOk = mContext.getText(android.R.string.ok);
        }
        return self();
    }

    public B setBackButtonListener(Dialog.ListenerOnBackButton listener) {
        mBack = listener;
        return self();
    }

    public B setOnDismissListener(Dialog.ListenerOnDismiss<? extends Dialog> listener) {
        mOnDismiss = listener;
        return self();
    }

    public FullscreenDialog create() {
        LinearLayout root = new LinearLayout(mContext);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(mContext);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout content = new FrameLayout(mContext);
        if (mPaddings) {
            int p = UIProperties.GetPadding();
            content.setPadding(p, p, p, p);
        }
        if (mContent != null) {
            content.addView(mContent);
        }
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        FullscreenDialog dialog = new FullscreenDialog(mContext, root, mFullscreen, mCancelable, mAutoDismiss);
        dialog.setBackButtonListener(mBack);
        dialog.setOnDismissListener(mOnDismiss);

        ImageButton back = new ImageButton(mContext);
        back.setImageResource(R.drawable.ic_arrow_back_white);
        back.setOnClickListener(v -> dialog.pressBack());
        bar.addView(back);
        TextView title = new TextView(mContext);
        title.setText(mTitle);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        if (mCancelButtonVisible) {
            Button cancel = new Button(mContext);
            cancel.setText(android.R.string.cancel);
            cancel.setOnClickListener(v -> {
                dialog.mCancelled = dialog.mClosedByUser = true;
                dialog.dismiss();
            });
            bar.addView(cancel);
        }
        if (mTextOk != null) {
            Button next = new Button(mContext);
            next.setText(mTextOk);
            next.setOnClickListener(v -> {
                dialog.mClosedByUser = true;
                if (mNext != null) {
                    mNext.onClick(dialog);
                }
                if (dialog.isAutoDismiss()) {
                    dialog.dismiss();
                }
            });
            bar.addView(next);
        }
        return dialog;
    }
}
