package de.brilaro.cewe.applib.core.ui.task.locfinder.autocomplete;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.AutoCompleteTextView;

/**
 * An autocomplete field that asks for proposals only once the user paused typing for {@link #DELAY_MS}, so a
 * word typed quickly makes one request instead of one per letter.
 */
public class DelayAutoCompleteTextView extends AutoCompleteTextView {
    static final int DELAY_MS = 400;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mPending;

    public DelayAutoCompleteTextView(Context context) {
        super(context);
        setThreshold(2);
    }

    @Override
    protected void performFiltering(final CharSequence text, final int keyCode) {
        if (mPending != null) {
            mHandler.removeCallbacks(mPending);
        }
        mPending = () -> DelayAutoCompleteTextView.super.performFiltering(text, keyCode);
        mHandler.postDelayed(mPending, DELAY_MS);
    }
}
