package de.brilaro.android.core.ui.lifecycle;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.List;

/**
 * One screen shown by the {@link UIController}. A state collects its views with {@link #addView};
 * they join the controller's view group when the state is registered, and leave it (fading out)
 * when the next state replaces it. Key and menu events reach the state through the dispatch
 * methods.
 */
public abstract class AbsUserInterfaceState<UICtrl extends UIController<?>> {

    /** Builds the next state; throwing drops the switch. */
    @FunctionalInterface
    public interface OnSwitchState {
        AbsUserInterfaceState switchState() throws SwitchingException;
    }

    static final long ANIMATION_DURATION = 300;

    protected final UICtrl  mController;
    protected final Context mContext;

    private final String     mName;
    private final List<View> mViews = new ArrayList<>();
    private boolean mRegistered;
    private boolean mAppeared;
    private boolean mAnimationsRunning;
    private boolean mExecutingStateSwitch;
    private boolean mDisappearing;
    private Integer mBackgroundColor;

    public AbsUserInterfaceState(UICtrl controller, String name, View... actionbarItems) throws SwitchingException {
        if (controller == null) {
            throw new SwitchingException("no controller for state " + name);
        }
        mController = controller;
        mContext = controller.getContext();
        mName = name;
    }

    public String getName() {
        return mName;
    }

    /** The string resource, formatted with the arguments when there are any. */
    public String getRString(int resId, Object... formatArgs) {
        return mContext.getString(resId, formatArgs);
    }

    /** Hides the soft keyboard if it is shown over this state. */
    public void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = mController.getActivity() == null ? null : mController.getActivity().getCurrentFocus();
        if (imm != null && focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /** The orientation the activity takes while this state shows. */
    public int getScreenOrientation() {
        return mController.getScreenOrientationDefault();
    }

    private UIViewGroup<?> group() {
        return mController.getUIViewGroup();
    }

    /** Adds a view of this state; it shows once the state is registered. */
    public void addView(View view) {
        mViews.add(view);
        if (mRegistered) {
            group().addView(view);
        }
    }

    public void removeView(View view) {
        mViews.remove(view);
        if (mRegistered) {
            group().removeView(view);
        }
    }

    /** Removes a view of this state, fading it out when animated. */
    public void removeView(View view, boolean animate) {
        if (animate && mRegistered) {
            Animation out = new AlphaAnimation(1f, 0f);
            out.setDuration(ANIMATION_DURATION);
            view.startAnimation(out);
        }
        removeView(view);
    }

    /** Sets the background of the screen while this state shows. */
    public void setBackgroundColor(int color, boolean animate) {
        mBackgroundColor = color;
        if (mRegistered) {
            group().setBackground(new ColorDrawable(color));
        }
    }

    /** Lays every view of the state over the whole area; states override this. */
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (View v : mViews) {
            v.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (View v : mViews) {
            v.layout(left, top, right, top + v.getMeasuredHeight());
        }
    }

    public void onSizeChanged(int w, int h, int oldw, int oldh) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    /** Called once the state's views have appeared. */
    protected void onAppear() {
    }

    /** Called once the views of the state before have gone. */
    protected void onLastStateDisappeared() {
    }

    /** Frees what the state holds; called when it is replaced. */
    protected abstract void release();

    /**
     * Called before the state is left. Returning true holds the switch: the state runs the given
     * runnable itself when the switch may go on. Returning false lets the switch go on at once.
     */
    protected boolean releasePriorStateChange(Runnable switchState) {
        return false;
    }

    /** True once the state is being replaced. */
    public boolean isDisappearingOrDisappeared() {
        return mDisappearing;
    }

    public boolean areAnimationsRunning() {
        return mAnimationsRunning;
    }

    public boolean isAppearead() {
        return mAppeared;
    }

    public boolean isExecutingStateSwitch() {
        return mExecutingStateSwitch;
    }

    public boolean dispatchBackButtonClick() {
        return false;
    }

    public boolean dispatchKeyUpTakePhotoClick() {
        return false;
    }

    public boolean dispatchKeyDownTakePhotoClick() {
        return false;
    }

    public boolean dispatchKeyUpVolumeDownClick() {
        return false;
    }

    public boolean dispatchKeyDownVolumeDownClick() {
        return false;
    }

    public boolean dispatchKeyUpVolumeUpClick() {
        return false;
    }

    public boolean dispatchKeyDownVolumeUpClick() {
        return false;
    }

    public boolean dispatchMenuButtonClick() {
        return false;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    public boolean onContextItemSelected(MenuItem item) {
        return false;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    public void activityOnPostCreate(Bundle savedInstanceState) {
    }

    public void activityOnPause() {
    }

    public void activityOnResume() {
    }

    public void onCrash(Thread thread, Throwable ex) {
    }

    /** Leaves this state for the one the function builds, going forward. */
    public void setGoingForward(OnSwitchState forward) {
        leaveFor(forward, true);
    }

    /** Leaves this state for the one the function builds, going back. */
    public void setGoingBackward(OnSwitchState backward) {
        leaveFor(backward, false);
    }

    private void leaveFor(OnSwitchState next, boolean forward) {
        Runnable doSwitch = () -> {
            mExecutingStateSwitch = true;
            try {
                if (forward) {
                    group().setGoingForward();
                } else {
                    group().setGoingReverse();
                }
                next.switchState().registerAtUIController();
            } catch (SwitchingException e) {
                mController.handleError(e);
            } finally {
                mExecutingStateSwitch = false;
            }
        };
        // the switch runs on the main thread, also when a timer or a worker asks for it
        de.brilaro.android.core.concurrent.main.run(() -> {
            if (!releasePriorStateChange(doSwitch)) {
                doSwitch.run();
            }
        });
    }

    /** Makes this state the current one of the controller and shows its views. */
    public void registerAtUIController() {
        UIViewGroup<?> group = group();
        AbsUserInterfaceState<?> before = group.getCurrentUIS();
        setCurrentIn(group);
        if (group.getCurrentUIS() != this) {
            // the switch was dropped, because another one is still running
            return;
        }
        mRegistered = true;
        if (mBackgroundColor != null) {
            group.setBackground(new ColorDrawable(mBackgroundColor));
        }
        boolean animate = group.areStateSwitchAnimsEnabled() && before != null;
        for (View v : mViews) {
            group.addView(v);
            if (animate) {
                Animation in = new AlphaAnimation(0f, 1f);
                in.setDuration(ANIMATION_DURATION);
                v.startAnimation(in);
            }
        }
        group.requestLayout();
        mAnimationsRunning = animate;
        Runnable appear = () -> {
            mAnimationsRunning = false;
            mAppeared = true;
            onAppear();
            if (before == null) {
                group.notifyCurrentStateLastStateDisappeared();
            }
        };
        if (animate) {
            group.postDelayed(appear, ANIMATION_DURATION);
        } else {
            group.post(appear);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void setCurrentIn(UIViewGroup group) {
        group.setCurrentUIS(this, mController, "switching");
    }

    /** Takes the state's views off the screen (fading them out) and releases the state. */
    public void dispatchRelease(View... triggerByViews) {
        mDisappearing = true;
        UIViewGroup<?> group = group();
        boolean animate = group.areStateSwitchAnimsEnabled();
        mAnimationsRunning = animate && !mViews.isEmpty();
        for (View v : new ArrayList<>(mViews)) {
            if (animate) {
                Animation out = new AlphaAnimation(1f, 0f);
                out.setDuration(ANIMATION_DURATION);
                v.startAnimation(out);
            }
            group.removeView(v);
        }
        mRegistered = false;
        Runnable gone = () -> {
            mAnimationsRunning = false;
            if (group.getCurrentUIS() != this) {
                group.notifyCurrentStateLastStateDisappeared();
            }
        };
        if (mAnimationsRunning) {
            group.postDelayed(gone, ANIMATION_DURATION);
        } else {
            group.post(gone);
        }
        release();
    }
}
