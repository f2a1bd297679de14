package de.brilaro.android.filepicker;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.HashSet;
import java.util.Set;

/**
 * A spinner over the picker while anything is loading. Every loading job enables it under its own
 * key and disables it again; it shows while one key is enabled.
 */
class ViewFilePickerLoading extends FrameLayout {

    private final Set<String> mLoading = new HashSet<>();

    ViewFilePickerLoading(Context context) {
        super(context);
        ProgressBar spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setBackgroundColor(0xaa000000);
        setClickable(true);
        setVisibility(GONE);
    }

    /**
     * Shows the spinner for the key. With delayed, it shows only if still loading after a short
     * while; with blocking, touches do not reach the picker meanwhile.
     */
    void enabledLoadingTimeout(String key, boolean delayed, boolean blocking) {
        mLoading.add(key);
        setClickable(blocking);
        if (delayed) {
            postDelayed(this::update, 300);
        } else {
            update();
        }
    }

    void disableLoading(String key) {
        mLoading.remove(key);
        update();
    }

    private void update() {
        setVisibility(mLoading.isEmpty() ? GONE : VISIBLE);
    }
}
