package de.brilaro.android.core.ui.dialogs.androidstandard;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import de.brilaro.android.core.R;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.ContextContainer;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilder;
import de.brilaro.android.core.ui.dialogs.OnClickListener;

/**
 * Common part of the Android standard builders: title, cancelable flag, buttons and dismiss
 * listener, and the AlertDialog they end up in. Buttons do not close the dialog by themselves;
 * their listeners dismiss it.
 */
public abstract class AbsDefaultBuilder<B extends DialogBuilder<B, D>, D extends Dialog> implements DialogBuilder<B, D>, ContextContainer {

    private Context mContext;
    protected TextRes mTitle;
    protected boolean mCancelable = true;
    protected Dialog.ListenerOnDismiss<? extends Dialog> mOnDismiss;
    private final List<TextRes> mButtonTexts = new ArrayList<>();
    private final List<OnClickListener> mButtonListeners = new ArrayList<>();

    @Override
    public void onCreate(Context context) {
        mContext = context;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @SuppressWarnings("unchecked")
    private B self() {
        return (B) this;
    }

    @Override
    public B setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        return self();
    }

    @Override
    public B setTitle(TextRes title) {
        mTitle = title;
        return self();
    }

    @Override
    public B setTitle(int titleRes) {
        return setTitle(TextRes.from(titleRes));
    }

    @Override
    public B setTitle(CharSequence title) {
        return setTitle(TextRes.from(title));
    }

    public B addButton(TextRes text, OnClickListener listener) {
        mButtonTexts.add(text);
        mButtonListeners.add(listener);
        return self();
    }

    public B addButton(int textRes, OnClickListener listener) {
        return addButton(TextRes.from(textRes), listener);
    }

    public B addButton(CharSequence text, OnClickListener listener) {
        return addButton(TextRes.from(text), listener);
    }

    public B addButtonOk(OnClickListener listener) {
        return addButton(TextRes.from(android.R.string.ok), listener);
    }

    public B addButtonYes(OnClickListener listener) {
        return addButton(TextRes.from(android.R.string.yes), listener);
    }

    public B addButtonCancel(OnClickListener listener) {
        return addButton(TextRes.from(android.R.string.cancel), listener);
    }

    public B addButtonClose(OnClickListener listener) {
        return addButton(TextRes.from(R.string.libwdy_close), listener);
    }

    public B setOnDismissListener(Dialog.ListenerOnDismiss<? extends Dialog> listener) {
        mOnDismiss = listener;
        return self();
    }

    /** Builds the dialog around the content view with the title and the buttons. */
    protected AndroidDialog createAndroidDialog(View content, View shownView) {
        Context ctx = getContext();
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = UIProperties.GetPadding();
        root.setPadding(pad, pad, pad, 0);
        root.addView(shownView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout buttons = new LinearLayout(ctx);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        AlertDialog.Builder b = new AlertDialog.Builder(ctx).setView(root).setCancelable(mCancelable);
        if (mTitle != null) {
            b.setTitle(mTitle.getText(ctx));
        }
        AndroidDialog dialog = new AndroidDialog(b.create(), content);
        for (int i = 0; i < mButtonTexts.size(); i++) {
            Button button = new Button(ctx);
            button.setText(mButtonTexts.get(i).getText(ctx));
            OnClickListener l = mButtonListeners.get(i);
            button.setOnClickListener(v -> {
                if (l != null) {
                    l.onClick(dialog);
                }
            });
            buttons.addView(button);
        }
        dialog.setOnDismissListener(mOnDismiss);
        return dialog;
    }
}
