/*
 * Hosts one user-interface state at a time under a shared toolbar, and stacks in-view fragment
 * dialogs on a translucent overlay above that state. setCurrentUIS swaps states, applies the new
 * state's orientation and fullscreen mode, and records the previous state classes in a history
 * stack whose handling depends on the going-forward or going-reverse flag. Measure, layout, key,
 * menu, lifecycle and configuration events go to the current state, and key events are swallowed
 * while a switch animation is running. Each dialog made by createFragmentDialog registers in a
 * shared list on show, so the back button dismisses the most recently shown dialog before the
 * state sees the event.
 */
package de.brilaro.android.core.ui.lifecycle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;

import de.brilaro.android.core.R;
import de.brilaro.android.core.fragment.IFragmentDialog;
import de.brilaro.android.core.fragment.IFragmentDialogContent;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.core.utils.UtilOrientation;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * The Context passed in must be an instance of CustomActivity, because the constructor and
 * getCustomActivity cast it without checking.
 */
class UIViewGroup<CustomActivity extends AppCompatActivity> extends ViewGroup {

    /**
     * Null before the first state is set and after destroy; every dispatch method checks for that
     * and does nothing or returns false.
     */
    private       AbsUserInterfaceState<?> mCurrentState;
    private UIToolBar    mToolBar;
    /**
     * Set before a state switch and cleared at the end of every onLayout pass, so it only
     * suppresses animations until the next layout.
     */
    private boolean mNoAnimForNextStateSwitch = false;
    /**
     * Dialogs in the order they were shown; dispatchBackButtonClick dismisses the last entry, and
     * the overlay is hidden once the list becomes empty.
     */
    private List<IFragmentDialog> mFragmentDialogs = new ArrayList<>();

    private LayoutFrame mViewFragmentDialog;
    /**
     * Read by setCurrentUIS through isGoingForward to decide whether to push onto, or pop from,
     * mStackOfStates.
     */
    private boolean     mIsGoingReverse    = false;
    /**
     * The requested orientation saved by lockOrientation; if unlockOrientation is called before
     * any lock, this initial value is applied.
     */
    private int         mUnlockedOrienation = 4;
    /**
     * Classes of the states that were left by going forward; the top is the state that going back
     * should return to.
     */
    private Stack<Class<? extends AbsUserInterfaceState<?>>> mStackOfStates;
    private UIViewGroupListener mListener;
    /**
     * The state being replaced during a switch; isSwitching checks its animations until
     * notifyCurrentStateLastStateDisappeared clears it.
     */
    private AbsUserInterfaceState<?> mLastState;


    @SuppressLint("InflateParams")
    public UIViewGroup (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        CustomActivity activity = getCustomActivity();

        // mToolBar must be assigned before the first addView, because onViewAdded calls
        // mToolBar.bringToFront for every child, including this one.
        mToolBar = (UIToolBar) activity.getLayoutInflater().inflate(R.layout.toolbar, null);
        addView(mToolBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        activity.setSupportActionBar(mToolBar);
        Drawable back = getResources().getDrawable(R.drawable.ic_arrow_back_white);
        // SRC_IN with opaque white keeps the arrow's shape but paints all of it white.
        back.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setHomeAsUpIndicator(back);
        }
        mStackOfStates = new Stack<>();
        setFocusable(true);
        setFocusableInTouchMode(true);

        mViewFragmentDialog = new LayoutFrame(getContext());
        mViewFragmentDialog.setGravity(Gravity.CENTER);
        // Translucent black dim layer behind dialog content; it stays GONE, and so is skipped by
        // measure and layout, until a dialog is shown.
        mViewFragmentDialog.setBackgroundColor(0xAA000000);
        mViewFragmentDialog.setVisibility(View.GONE);

        addView(mViewFragmentDialog);
    }

    public UIViewGroup (Context context) {
        this(context, null, 0);
    }

    public UIViewGroup (Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    UIToolBar getToolbar () {
        return mToolBar;
    }

    @Override
    public void onViewAdded (View child) {
        super.onViewAdded(child);
        // Moves the toolbar to the end of the child list after each addition, so it is drawn above
        // any state view added later.
        mToolBar.bringToFront();
    }

    private CustomActivity getCustomActivity () {
        return (CustomActivity) getContext();
    }

    int getToolBarHeight () {
        // Reads the theme's action bar height; if the theme leaves it unset, 56 dp converted to
        // pixels is used, and the TypedArray is recycled in every case.
        TypedArray styledAttributes = getContext().obtainStyledAttributes(R.styleable.AppCompatTheme);
        try {
            return styledAttributes.getDimensionPixelSize(R.styleable.AppCompatTheme_actionBarSize, UIProperties.dipToPix(56));
        } finally {
            styledAttributes.recycle();
        }
    }

    @Override
    protected void onLayout (boolean changed, int l, int t, int r, int b) {
        // The top edge handed to the state and the dialog overlay; it stays 0 when the toolbar is
        // hidden or does not want space kept for it.
        int marginTop = 0;
        if (mToolBar.getVisibility() == VISIBLE) {
            // The toolbar always sits at y = 0 with the size fixed in onMeasure.
            mToolBar.layout(l, 0, l + mToolBar.getMeasuredWidth(), 0 + mToolBar.getMeasuredHeight());
            if (mToolBar.isRespectInLayout()) {
                marginTop += mToolBar.getMeasuredHeight();
            }
        }
        if (mCurrentState != null) {
            // The state receives marginTop as its top edge, so its content starts below the
            // toolbar instead of under it.
            mCurrentState.onLayout(changed, l, marginTop, r, b);
        }
        mNoAnimForNextStateSwitch = false;
        if (mViewFragmentDialog.getVisibility() == View.VISIBLE) {
            mViewFragmentDialog.layout(l, marginTop, r, b);
        }
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        int h2 = MeasureSpec.getSize(heightMeasureSpec);
        int h;
        int toolbarHeight = 0;
        if (mToolBar.getVisibility() == VISIBLE) {
            // The toolbar is measured at exactly the theme height rather than its content height.
            h = MeasureSpec.makeMeasureSpec(getToolBarHeight(), MeasureSpec.EXACTLY);
            mToolBar.measure(widthMeasureSpec, h);
            if (mToolBar.isRespectInLayout()) {
                toolbarHeight = mToolBar.getMeasuredHeight();
            }
        }
        // The state gets the remaining height exactly, e.g. 1920 px total minus a 168 px toolbar
        // gives 1752 px; with a hidden or non-respected toolbar it gets the full 1920.
        h = MeasureSpec.makeMeasureSpec(h2 - toolbarHeight, MeasureSpec.EXACTLY);
        if (mCurrentState != null) {
            mCurrentState.onMeasure(widthMeasureSpec, h);
        }
        // Sets this group's own measured size from the original specs; the state and the overlay
        // are measured separately because ViewGroup does not measure children here.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mViewFragmentDialog.getVisibility() == View.VISIBLE) {
            mViewFragmentDialog.measure(widthMeasureSpec, h);
        }
    }

    /**
     * Checks if the UserInterfaceState is in switching mode.
     *
     * @return true if in switching mode.
     */
    public boolean isSwitching () {
        // True while the outgoing state or the current state still animates, or while the current
        // state has not yet appeared; with no current state it is always false.
        return mCurrentState != null &&
                (mLastState != null && mLastState.areAnimationsRunning()
                        || mCurrentState.areAnimationsRunning() ||
                        !mCurrentState.isAppearead());
    }

    /**
     * Checks if the UserInterfaceState is doing some additional asynchronisation operations, like reading HDD or
     * Database. But it already builds up the UserInterface
     *
     * @return true, if the State is busy with additional bg operations
     */
    public boolean isExecutingStateSwitch () {
        return mCurrentState != null && mCurrentState.isExecutingStateSwitch();
    }

    /**
     * Logs at warning level and returns the same text, so callers can reuse the message; "Nirvana"
     * marks the time before any state exists.
     */
    public String logAction (String string) {
        String s;
        if (mCurrentState == null) {
            s = "###> In \"Nirvana\" " + string;
        } else {
            s = "###> In \"" + mCurrentState.getName() + "\" " + string;
        }
        Log.w(this.getClass(), s);
        return s;
    }

    public String logActionAndNextState (String string, String nextstate) {
        String s;
        if (mCurrentState == null) {
            s = "###> In \"Nirvana\" " + string + " and is going to \"" + nextstate + "\"";
        } else {
            s = "###> In \"" + mCurrentState.getName() + "\" " + string + " and is going to \"" + nextstate + "\"";
        }
        Log.w(this.getClass(), s);
        return s;
    }

    public final void disableAnimForNextStateSwitch () {
        mNoAnimForNextStateSwitch = true;
    }

    public final boolean areStateSwitchAnimsEnabled () {
        return !mNoAnimForNextStateSwitch;
    }

    /**
     * Ignored without logging while isSwitching is true, so a second request during an animation
     * is dropped instead of queued.
     */
    final void setCurrentUIS (AbsUserInterfaceState<?> uis, UIController<CustomActivity> window, String logString,
                              View... triggerByViews) {
        if (isSwitching()) {
            return;
        }
        logActionAndNextState(logString, uis.getName());

        AppCompatActivity activity = (AppCompatActivity) getContext();
        // Animation is skipped when moving between SCREEN_ORIENTATION_SENSOR and another value while
        // the display rotation read before and after the request differs, or when moving between two
        // different values that are both not SCREEN_ORIENTATION_SENSOR.
        if (activity.getRequestedOrientation() != uis.getScreenOrientation()) {
            int orientation1 = activity.getRequestedOrientation();
            int o1 = UtilOrientation.rotationToOrientation(
                    activity.getWindowManager().getDefaultDisplay().getRotation());
            activity.setRequestedOrientation(uis.getScreenOrientation());


            // From SENSOR to a fixed value with an unchanged display rotation, none of the three
            // cases match and the switch animation stays enabled.
            int orientation2 = uis.getScreenOrientation();
            int o2 = UtilOrientation.rotationToOrientation(
                    activity.getWindowManager().getDefaultDisplay().getRotation());
            // the orientation change rotates the screen, so the switch animation is skipped
            if ((orientation1 != ActivityInfo.SCREEN_ORIENTATION_SENSOR && orientation2 == ActivityInfo.SCREEN_ORIENTATION_SENSOR
                    && o1 != o2) ||
                    (orientation2 != ActivityInfo.SCREEN_ORIENTATION_SENSOR && orientation1 == ActivityInfo.SCREEN_ORIENTATION_SENSOR
                            && o1 != o2) ||
                    (orientation2 != ActivityInfo.SCREEN_ORIENTATION_SENSOR && orientation2 != orientation1
                            && orientation1 != ActivityInfo.SCREEN_ORIENTATION_SENSOR)) {
                disableAnimForNextStateSwitch();
            }
        }

        // States whose orientation does not suit a status bar get a fullscreen window; all others
        // explicitly leave fullscreen, so the flag never carries over from a previous state.
        if (!UtilOrientation.isOrientationFittingForStatusBar(uis.getScreenOrientation())) {
            window.setWindowToFullscreen(true);
        } else {
            window.setWindowToFullscreen(false);
        }
        if (mCurrentState != null) {
            if (isGoingForward()) {
                // The double cast turns getClass's result into the stack's element type; the class
                // pushed here is the one going back will look for.
                mStackOfStates.add((Class<? extends AbsUserInterfaceState<?>>) (Class<?>) mCurrentState.getClass());
            } else {
                // Pops until a popped class is assignable from the target, and that class is
                // removed as well: with stack [A, B, C] and a switch back to B, C and then B are
                // popped, leaving [A]; if no entry matches, the stack is emptied.
                while (!mStackOfStates.isEmpty()) {
                    if (mStackOfStates.pop().isAssignableFrom(uis.getClass())) {
                        break;
                    }
                }
            }

            // The old state is released with the views that triggered the switch before
            // mCurrentState is replaced.
            releaseCurrentState(triggerByViews);
        } else {
            // The very first state appears without a switch animation and adds nothing to the
            // history.
            disableAnimForNextStateSwitch();
        }
        mLastState = mCurrentState;
        mCurrentState = uis;
        onSetState(mLastState == null ? null : mLastState.getClass(), mCurrentState.getClass());
        // Takes focus back into this group for the new state.
        requestFocus();
    }

    private void onSetState (Class<? extends AbsUserInterfaceState> last,
                             Class<? extends AbsUserInterfaceState> current) {
        if (mListener != null) {
            mListener.onSetState(last, current);
        }
    }

    protected void releaseCurrentState (View... triggerByViews) {
        if (mCurrentState != null) {
            mCurrentState.dispatchRelease(triggerByViews);
        }
    }

    /**
     * Releases the current state, tears down all children including the toolbar and overlay, then
     * clears the toolbar; afterwards all dispatch methods act as if no state was set.
     */
    public void destroy () {
        if (mCurrentState != null) {
            mCurrentState.dispatchRelease();
        }
        removeAllViews();
        mToolBar.clear();
        mCurrentState = null;
    }

    public IFragmentDialog createFragmentDialog (final IFragmentDialogContent content) {
        // Each call creates a new dialog whose content callbacks run in this order: onCreate,
        // createContentView, onBeforeShow, onDestroy, onAfterDismiss.
        return new IFragmentDialog() {

            private boolean                   mIsCancelOutside = false;
            private ListenerOnDismiss         mListenerOnDismiss;
            private android.view.animation.Animation mAnimShow;
            private android.view.animation.Animation mAnimHide;
            private boolean         mAdded;
            private DialogInterface.OnCancelListener mListenerOnCancel;
            private View            myDialog;

            {
                // onCreate runs before the default 300 ms fade animations are set, so the content
                // can only replace them later through the setters.
                content.onCreate(this);
                mAnimShow = new AlphaAnimation(0.0f, 1.0f);
                mAnimShow.setDuration(300);
                mAnimShow.setInterpolator(new DecelerateInterpolator());
                mAnimHide = new AlphaAnimation(1.0f, 0.0f);
                mAnimHide.setDuration(300);
                mAnimHide.setInterpolator(new DecelerateInterpolator());
            }

            @Override
            public void show () {
                // The overlay is raised and shown on every call, but the content view is only
                // created and added once until the dialog is dismissed.
                mViewFragmentDialog.bringToFront();
                mViewFragmentDialog.setVisibility(VISIBLE);
                if (mAdded) {
                    return;
                }
                myDialog = content.createContentView(this);
                mFragmentDialogs.add(this);
                mViewFragmentDialog.addView(myDialog);

                // The overlay's click listener is shared by all dialogs, so the most recently
                // shown dialog decides whether a tap outside dismisses and which dialog is
                // dismissed.
                mViewFragmentDialog.setOnClickListener(view -> {
                    if (mIsCancelOutside) {
                        dismiss();
                    }
                });
                mAdded = true;
                final IFragmentDialog that = this;

                // With a null show animation, onBeforeShow runs at once; otherwise it runs only
                // when the fade-in ends.
                if (mAnimShow == null) {
                    content.onBeforeShow(this);
                } else {
                    mAnimShow.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart (android.view.animation.Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat (android.view.animation.Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd (android.view.animation.Animation animation) {
                            content.onBeforeShow(that);
                        }
                    });
                    mViewFragmentDialog.startAnimation(mAnimShow);
                }
            }

            @Override
            public void dismissNow () {
                // The dismiss listener runs synchronously, before any view is removed.
                if (mListenerOnDismiss != null) {
                    mListenerOnDismiss.onDismiss(this);
                }
                final Handler handler = new Handler(Looper.getMainLooper());
                final IFragmentDialog dialog = this;
                // Removed from the list right away, so a quick second back press targets the next
                // dialog while this one is still fading out.
                mFragmentDialogs.remove(dialog);
                final Runnable runDismiss = () -> {
                    mViewFragmentDialog.removeView(myDialog);
                    mAdded = false;
                    content.onDestroy(dialog);
                    // The overlay is hidden only when this was the last open dialog; others stay
                    // visible on it.
                    if (mFragmentDialogs.isEmpty()) {
                        mViewFragmentDialog.setVisibility(GONE);
                    }
                    // onAfterDismiss is posted once more, so it runs after onDestroy and after the
                    // overlay visibility has been updated.
                    handler.post(() -> content.onAfterDismiss(dialog));
                };
                // The removal is posted to the main looper, so dismissNow can be called from any
                // thread.
                handler.post(() -> {
                    if (mAnimHide == null) {
                        runDismiss.run();
                    } else {

                        Animation hide = mAnimHide;
                        hide.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart (android.view.animation.Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat (android.view.animation.Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd (android.view.animation.Animation animation) {
                                runDismiss.run();
                            }
                        });
                        mViewFragmentDialog.startAnimation(hide);
                    }
                });
            }

            @Override
            public void dismiss () {
                // When a cancel listener is set, only that listener is called, with a null dialog
                // interface, and closing the dialog is left to it; without one the dialog closes
                // at once.
                if (mListenerOnCancel != null) {
                    mListenerOnCancel.onCancel(null);
                } else {
                    dismissNow();
                }
            }

            @Override
            public Context getContext () {
                return UIViewGroup.this.getContext();
            }

            @Override
            public void setAnimationHide (android.view.animation.Animation anim) {
                mAnimHide = anim;
            }

            @Override
            public void setAnimationShow (android.view.animation.Animation anim) {
                mAnimShow = anim;
            }

            @Override
            public void setListenerOnDismiss (ListenerOnDismiss listener) {
                mListenerOnDismiss = listener;
            }

            @Override
            public boolean isCanceledOnTouchOutside () {
                return mIsCancelOutside;
            }

            @Override
            public void setCanceledOnTouchOutside (boolean cancel) {
                this.mIsCancelOutside = cancel;
            }

            @Override
            public void setOnCancelListener (@Nullable DialogInterface.OnCancelListener listener) {
                mListenerOnCancel = listener;
            }
        };
    }


    public boolean dispatchBackButtonClick () {
        // No state means the event is not handled (false); during a switch or while disabled it is
        // consumed (true) without reaching the state.
        if (mCurrentState == null) { return false; }
        if (isSwitching() || !isEnabled()) {
            return true;
        }

        if (mFragmentDialogs.size() > 0) {
            // Only the topmost dialog is closed per back press, and the state never sees that
            // press.
            mFragmentDialogs.get(mFragmentDialogs.size() - 1).dismiss();
            return true;
        }

        // no dialog is shown, delegate to state
        return mCurrentState.dispatchBackButtonClick();
    }

    /**
     * The remaining key methods follow the same rule as the back button, without the dialog check.
     */
    public boolean dispatchKeyUpTakePhotoClick () {
        if (mCurrentState == null) { return false; }
        if (isSwitching() || !isEnabled()) {
            return true;
        }
        return mCurrentState.dispatchKeyUpTakePhotoClick();
    }

    public boolean dispatchKeyDownTakePhotoClick () {
        if (mCurrentState == null) { return false; }
        if (isSwitching() || !isEnabled()) {
            return true;
        }
        return mCurrentState.dispatchKeyDownTakePhotoClick();
    }

    public boolean dispatchKeyUpVolumeDownClick () {
        if (mCurrentState == null) { return false; }
        if (isSwitching() || !isEnabled()) {
            return true;
        }
        return mCurrentState.dispatchKeyUpVolumeDownClick();
    }

    public boolean dispatchKeyDownVolumeDownClick () {
        if (mCurrentState == null) { return false; }
        if (isSwitching() || !isEnabled()) {
            return true;
        }
        return mCurrentState.dispatchKeyDownVolumeDownClick();
    }

    public boolean dispatchKeyUpVolumeUpClick () {
        if (mCurrentState == null) { return false; }
        if (isSwitching() || !isEnabled()) {
            return true;
        }
        return mCurrentState.dispatchKeyUpVolumeUpClick();
    }

    public boolean dispatchKeyDownVolumeUpClick () {
        if (mCurrentState == null) { return false; }
        if (isSwitching() || !isEnabled()) {
            return true;
        }

        return mCurrentState.dispatchKeyDownVolumeUpClick();
    }

    public boolean dispatchMenuButtonClick () {
        if (mCurrentState == null) { return false; }
        if (isSwitching() || !isEnabled()) {
            return true;
        }
        return mCurrentState.dispatchMenuButtonClick();
    }

    public boolean dispatchOptionsItemSelected (MenuItem item) {
        // Menu and context events have no switching or enabled check and reach the state even
        // mid-switch.
        return mCurrentState != null && mCurrentState.onOptionsItemSelected(item);
    }

    public boolean dispatchContextItemSelected (MenuItem item) {
        return mCurrentState != null && mCurrentState.onContextItemSelected(item);
    }

    public boolean dispatchCreateOptionsMenu (Menu menu) {
        return mCurrentState != null && mCurrentState.onCreateOptionsMenu(menu);
    }

    public void dispatchActivityPostCreate (Bundle savedInstanceState) {
        if (mCurrentState != null) {
            mCurrentState.activityOnPostCreate(savedInstanceState);
        }
    }

    public void dispatchOnCrash (Thread thread, Throwable ex) {
        if (mCurrentState != null) {
            mCurrentState.onCrash(thread, ex);
        }
    }

    public void activityOnPause () {
        if (mCurrentState != null) {
            mCurrentState.activityOnPause();
        }
    }

    public void activityOnResume () {
        if (mCurrentState != null) {
            mCurrentState.activityOnResume();
            // Reapplies the state's orientation after resume, since the activity's requested
            // orientation can differ by then.
            getCustomActivity().setRequestedOrientation(mCurrentState.getScreenOrientation());
        }
    }

    void notifyCurrentStateLastStateDisappeared () {
        // Marks the end of a switch for isSwitching; from now on only the current state's
        // animations count.
        mLastState = null;
        if (mCurrentState != null) {
            mCurrentState.onLastStateDisappeared();
        }
    }

    @Override
    protected void onConfigurationChanged (Configuration newConfig) {
        if (mCurrentState != null) {
            mCurrentState.onConfigurationChanged(newConfig);
        }

        // The theme's action bar height can differ between configurations, so it is read again
        // here after the state has handled the change.
        mToolBar.setMinimumHeight(getToolBarHeight());


        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        if (mCurrentState != null) {
            mCurrentState.onSizeChanged(w, h, oldw, oldh);
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public AbsUserInterfaceState<?> getCurrentUIS () {
        return mCurrentState;
    }

    /**
     * Returns the top of the history, the state that going back would return to, or null when
     * nothing was pushed.
     */
    public Class<? extends AbsUserInterfaceState<?>> getLastStateFromHistory () {
        if (mStackOfStates.isEmpty()) {
            return null;
        }

        return mStackOfStates.lastElement();
    }

    @Override
    public void removeView (View view) {

        // Before removal, focus is moved off the view and its click listener is cleared; a failure
        // in either step is only logged and removal still goes ahead.
        if (UIController.FeaturesUIController.FixLeakingFocusViewInToolbar.isActive()) {
            try {
                fixLeakingFocusedView();
            } catch (Throwable t) {
                android.util.Log.i(getClass().getSimpleName(), "Cannot fix focus!");
            }
            try {
                view.setOnClickListener(null);
            } catch (Throwable t) {
                android.util.Log.i(getClass().getSimpleName(), "Cannot fix listener!");
            }
        }
        // Calls doRemoveView rather than super.removeView, so the protection of the overlay and
        // the toolbar also holds here.
        doRemoveView(view);
    }

    private void doRemoveView (View view) {
        // The dialog overlay and the toolbar are never removed through removeView; only
        // removeAllViews and destroy take them out.
        if (view == mViewFragmentDialog) {
            return;
        }
        if (view == mToolBar) {
            return;
        }
        super.removeView(view);
        if (UIController.FeaturesUIController.DestroyRecursivly.isActive()) {
            if (view.getAnimation() != null) {
                // A view that has an animation is torn down after that animation's full duration.
                postDelayed(() -> destroyRecursively(view), view.getAnimation().getDuration());
            } else {
                destroyRecursively(view);
            }
        }
    }

    void fixLeakingFocusedView () {
        // A throwaway focusable view takes focus and is then removed through doRemoveView, which
        // avoids calling removeView and running this method again.
        View container = new View(getContext());
        container.setFocusableInTouchMode(true);
        container.setFocusable(true);
        addView(container);
        container.requestFocus();
        doRemoveView(container);
    }

    private void destroyRecursively (View view) {
        // Clears adapters and children depth first; the view passed in is kept but emptied.
        view.setScrollContainer(false);
        if (view instanceof AdapterView<?>) {
            ((AdapterView<?>) view).setAdapter(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            // Walks children from last to first so that removing index i does not shift the
            // children not yet visited.
            for (int i = vg.getChildCount() - 1; i >= 0; i--) {
                destroyRecursively(vg.getChildAt(i));
                try {
                    // Removal errors are swallowed, such as the UnsupportedOperationException that
                    // AdapterView throws from removeViewAt.
                    vg.removeViewAt(i);
                } catch (Throwable t) {
                }
            }
        }
    }

    @Override
    public void removeAllViews () {
        if (UIController.FeaturesUIController.DestroyRecursivly.isActive()) {
            // Removes every child, including the toolbar and overlay, since the loop calls
            // removeViewAt directly instead of the guarded removeView.
            destroyRecursively(this);
        } else {
            super.removeAllViews();
        }
    }

    public final void setGoingReverse () {
        mIsGoingReverse = true;
    }

    public final void setGoingForward () {
        mIsGoingReverse = false;
    }

    public final boolean isGoingReverse () {
        return mIsGoingReverse;
    }

    public final boolean isGoingForward () {
        return !mIsGoingReverse;
    }

    public int getCurrentOrientation () {
        return UtilOrientation.getCurrentOrientation(getCustomActivity());
    }

    public UIToolBar getToolBar () {
        return mToolBar;
    }

    public void lockOrientation () {
        CustomActivity activity = getCustomActivity();
        // Saves the current request so unlockOrientation can restore it; a second lock before an
        // unlock overwrites the saved value with the locked one.
        mUnlockedOrienation = activity.getRequestedOrientation();
        activity.setRequestedOrientation(getCurrentOrientation());
    }

    public void unlockOrientation () {
        getCustomActivity().setRequestedOrientation(mUnlockedOrienation);
    }

    @Override
    public boolean onTouchEvent (MotionEvent event) {
        // A disabled group neither handles touches itself nor passes them to any child.
        return isEnabled() && super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent (MotionEvent ev) {
        return isEnabled() && super.dispatchTouchEvent(ev);
    }

    void setListener (UIViewGroupListener listener) {
        mListener = listener;
    }

    interface UIViewGroupListener {

        void onSetState (Class<? extends AbsUserInterfaceState> last, Class<? extends AbsUserInterfaceState>
                current);
    }

    final void setGoingBackward (AbsUserInterfaceState.OnSwitchState reverse) {
        // Expects a current state; unlike setGoingForward there is no null branch.
        mCurrentState.setGoingBackward(reverse);
    }

    final void setGoingForward (AbsUserInterfaceState.OnSwitchState forward) {
        // With no state yet, the switch runs and registers immediately; a SwitchingException is
        // turned into an IllegalStateException, since a first state has nothing to switch away
        // from.
        if (mCurrentState == null) {
            try {
                forward.switchState().registerAtUIController();
            } catch (SwitchingException e) {
                throw new IllegalStateException("This should never happen, coz it is the first state!");
            }
        } else {
            mCurrentState.setGoingForward(forward);
        }
    }

}
