package de.brilaro.cewe.applib.core.ui.form;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A button that shows a spinner over itself while its action runs.
 */
public class ButtonWithLoadingIndicator extends FrameLayout {
    public enum ViewState {
        ENABLED,
        DISABLED,
        DISABLED_LOADING
    }

    private final Button mButton;
    private final ProgressBar mProgress;
    private ViewState mState = ViewState.ENABLED;

    public ButtonWithLoadingIndicator(Context context) {
        this(context, null);
    }

    public ButtonWithLoadingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mButton = new Button(context);
        if (attrs != null) {
            int textRes = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
            if (textRes != 0) {
                mButton.setText(textRes);
            }
        }
        mProgress = new ProgressBar(context);
        mProgress.setIndeterminate(true);
        mProgress.setVisibility(GONE);
        addView(mButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(mProgress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setText(CharSequence text) {
        mButton.setText(text);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        mButton.setOnClickListener(l);
    }

    public ViewState getViewState() {
        return mState;
    }

    public void setViewState(ViewState state) {
        mState = state;
        mButton.setEnabled(state == ViewState.ENABLED);
        mProgress.setVisibility(state == ViewState.DISABLED_LOADING ? VISIBLE : GONE);
    }
}
