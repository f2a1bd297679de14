package de.brilaro.cewe.applib.core.ui.task.appsetup;

import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;

/**
 * The first screen of the app's start: a message and the setup's progress ({@link SetupProgress}) while the modules
 * start.
 */
public class UIS_Wait extends AbsUserInterfaceState<UIController<?>> {

    static final long REFRESH_MILLIS = 200L;

    private final ProgressBar mProgress;

    private final Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            refresh();
            mController.postDelayed(this, REFRESH_MILLIS);
        }
    };

    /**
     * @param indeterminate true to show only that the app is busy, false to show the share of started modules
     */
    public UIS_Wait(UIController<?> controller, boolean indeterminate) throws SwitchingException {
        super(controller, "wait");
        LinearLayout box = new LinearLayout(mContext);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);

        TextView message = new TextView(mContext);
        message.setText(R.string.setup_wait_message);
        message.setGravity(Gravity.CENTER);
        box.addView(message);

        if (indeterminate) {
            mProgress = new ProgressBar(mContext);
            mProgress.setIndeterminate(true);
        } else {
            mProgress = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
            mProgress.setMax(100);
        }
        box.addView(mProgress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        addView(box);

        if (!indeterminate) {
            mRefresh.run();
        }
    }

    /**
     * Shows the current progress; while none can be measured the bar only shows that the app is busy.
     */
    private void refresh() {
        float progress = SetupProgress.getProgress();
        if (progress < 0f) {
            mProgress.setIndeterminate(true);
        } else {
            mProgress.setIndeterminate(false);
            mProgress.setProgress(Math.round(progress * 100f));
        }
    }

    ProgressBar getProgressBar() {
        return mProgress;
    }

    @Override
    protected void release() {
        mController.removeCallbacks(mRefresh);
    }
}
