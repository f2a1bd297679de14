/*
 * Shows the workspace screen as a UI state whose only child is a ViewWorkspace that fills the
 * whole state. The constructor builds that view, sets up the action bar and background, and
 * reports the screen to analytics. Measure and layout give the child the full size. Activity
 * resume and pause are passed on to the child, and the hardware back button returns to the prior
 * UI state.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.view.View;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;

public class UIS_Workspace extends AbsUIS {
    private final ViewWorkspace mViewWorkspace;

    public UIS_Workspace(final UIController uic,
                         final ServiceProjects sp) throws SwitchingException {
        super(uic, "workspace");
        // The lambda lets the workspace view ask this state to run goBackUpAction.
        mViewWorkspace = new ViewWorkspace(uic, sp, () -> goBackUpAction());
        addView(mViewWorkspace);

        mViewWorkspace.setupActionBar();
        setBackgroundColor(getContext().getResources().getColor(R.color.background), false);
        uic.getActionbarConfigurator().setRespectInLayout(true);

        // Reports the class's simple name, "UIS_Workspace", as the active analytics screen.
        uic.getCEWE().getModule(CWMAnalytics.class).getAnalytics().setActiveScreen(getClass().getSimpleName(), uic.getActivity());
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        final int measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        // EXACTLY makes the child take the full offered size, whatever mode the parent passed.
        int w = View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY);
        int h = View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.EXACTLY);

        mViewWorkspace.measure(w, h);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        mViewWorkspace.layout(0, t, 0 + mViewWorkspace.getMeasuredWidth(), t + mViewWorkspace.getMeasuredHeight());
    }

    @Override
    public void activityOnResume() {
        mViewWorkspace.activityOnResume();
    }

    @Override
    public void activityOnPause() {
        mViewWorkspace.activityOnPause();
    }

    @Override
    public boolean dispatchBackButtonClick() {
        // go back to the prior UI state
        goBackToPriorUIState();

        // Returning true marks the back press as consumed, so nothing else handles it.
        return true;
    }

    @Override
    protected boolean releasePriorStateChange(Runnable onReleased) {
        // nothing to do
        return false;
    }

    @Override
    public String getName() {
        return "workspace";
    }
}
