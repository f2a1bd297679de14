package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.ProjectType;

/**
 * The project list in one page, switched between the projects on the device and those in the
 * cloud by two buttons on top.
 */
public abstract class ViewProjectsWithoutTabs extends LinearLayout implements AdapterPageWorkspace.MobileWarningInfoProvider {

    public interface ListenerOnEmptyProjectsShown {
        void onEmptyProjectsViewShown();
    }

    private final ProjectScrollViewFactory.AbsProjectScrollView mScrollView;
    private final AdapterProjects mAdapter;
    private final ProgressBar mBusy;
    private final Button mLocalButton;
    private final Button mCloudButton;
    private boolean mLocalMode;

    public ViewProjectsWithoutTabs(Context context, ProjectScrollViewFactory factory, ProjectsDataSet dataSet,
                                   AbsAnalyticsCewe analytics, ProjectType[] visibleTypes, boolean isLocalMode) {
        super(context);
        setOrientation(VERTICAL);
        mLocalMode = isLocalMode;
        LinearLayout switcher = new LinearLayout(context);
        switcher.setOrientation(HORIZONTAL);
        mLocalButton = new Button(context);
        mLocalButton.setText(R.string.workspace_on_device);
        mLocalButton.setOnClickListener(v -> setLocalMode(true));
        mCloudButton = new Button(context);
        mCloudButton.setText(R.string.vfs_cwcloud);
        mCloudButton.setOnClickListener(v -> setLocalMode(false));
        switcher.addView(mLocalButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        switcher.addView(mCloudButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(switcher, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mAdapter = new AdapterProjects(dataSet, analytics, this, this::onEmptyProjectsViewShown, visibleTypes);
        mAdapter.setViewMode(isLocalMode ? AdapterProjects.ViewMode.LOCAL : AdapterProjects.ViewMode.ONLINE);
        mScrollView = factory.create();
        mScrollView.setAdapter(mAdapter);
        FrameLayout content = new FrameLayout(context);
        content.addView(mScrollView.getThis(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mBusy = new ProgressBar(context);
        mBusy.setIndeterminate(true);
        mBusy.setVisibility(GONE);
        content.addView(mBusy, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        updateButtons();
    }

    protected abstract void onChangeViewMode(boolean isLocalMode);

    protected abstract void onEmptyProjectsViewShown();

    @Override
    public boolean isMobileWarningEnabled() {
        return true;
    }

    public AdapterProjects getAdapter() {
        return mAdapter;
    }

    public void setBusy(boolean busy) {
        mBusy.setVisibility(busy ? VISIBLE : GONE);
    }

    public void setVisibleTypes(ProjectType[] types) {
        mAdapter.setVisibleTypes(types);
        mAdapter.applyFilter();
    }

    public boolean isLocalMode() {
        return mLocalMode;
    }

    /**
     * Shows the device's or the cloud's projects.
     */
    public void setLocalMode(boolean localMode) {
        if (localMode == mLocalMode) {
            return;
        }
        mLocalMode = localMode;
        mScrollView.clearSelection();
        mAdapter.setViewMode(localMode ? AdapterProjects.ViewMode.LOCAL : AdapterProjects.ViewMode.ONLINE);
        updateButtons();
        onChangeViewMode(localMode);
    }

    private void updateButtons() {
        mLocalButton.setEnabled(!mLocalMode);
        mCloudButton.setEnabled(mLocalMode);
    }

    public void exitActionMode() {
        mScrollView.clearSelection();
    }

    View getScrollView() {
        return mScrollView.getThis();
    }
}
