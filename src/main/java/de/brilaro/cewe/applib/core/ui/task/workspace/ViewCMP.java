package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.R;

import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.datasource.abstractions.dao.DTCount;
import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * The cloud row below the projects: logs in to the cloud, or tells how many projects lie there and
 * logs out.
 */
public class ViewCMP extends LinearLayout {
    private static final String SOURCE_ID = "SourceCWCloud";

    /**
     * The state of the cloud list, carried in the row's DTO.
     */
    public static class DTHeadlineState extends ImmutableDataTransfer<ProjectsDataSet.RemoteState> {
        public DTHeadlineState(ProjectsDataSet.RemoteState value) {
            super(value);
        }

        @Override
        public DTHeadlineState setValue(ProjectsDataSet.RemoteState value) {
            return new DTHeadlineState(value);
        }
    }

    private final ContextProvider mContextProvider;
    private final AdapterProjects mAdapter;
    private final TextView mText;
    private final Button mButton;
    private Runnable mOnClickLogout;

    public ViewCMP(ContextProvider contextProvider, AdapterProjects adapter) {
        super(contextProvider.getContext());
        mContextProvider = contextProvider;
        mAdapter = adapter;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        mText = new TextView(getContext());
        mText.setGravity(Gravity.CENTER);
        mButton = new Button(getContext());
        addView(mText);
        addView(mButton);
    }

    public void setOnClickLogout(Runnable onClickLogout) {
        mOnClickLogout = onClickLogout;
    }

    public void setModel(ViewModel model) {
        ProjectsDataSet.RemoteState state = model.getDTO().get(DTHeadlineState.class, ProjectsDataSet.RemoteState.UNKOWN);
        long count = model.getDTO().get(DTCount.class, 0L);
        mButton.setVisibility(VISIBLE);
        switch (state) {
            case LOGGED_IN:
                mText.setText(getResources().getQuantityString(R.plurals.workspace_cloud_projects, (int) count, (int) count));
                mButton.setText(R.string.my_account_logout_button_text);
                mButton.setOnClickListener(v -> logout());
                break;
            case NOT_LOGGED_IN:
                mText.setText(R.string.cmp_advertisement);
                mButton.setText(R.string.login);
                mButton.setOnClickListener(v -> login());
                break;
            case NO_INTERNET:
                mText.setText(R.string.workspace_cloud_offline);
                mButton.setText(R.string.editor_contextmenu_error_retry);
                mButton.setOnClickListener(v -> mAdapter.refresh(false, true));
                break;
            default:
                mText.setText(R.string.workspace_cloud_loading);
                mButton.setVisibility(GONE);
                break;
        }
    }

    private void login() {
        Optional<ISourceManager.ISource> source = SM.get().getSourceBySourceId(SOURCE_ID);
        if (source.isPresent()) {
            source.get().login(mContextProvider).whenDone(Exec.inMain(), r -> {
                mAdapter.refresh(false, true);
                return Result.none();
            });
        }
    }

    private void logout() {
        Optional<ISourceManager.ISource> source = SM.get().getSourceBySourceId(SOURCE_ID);
        if (source.isPresent()) {
            source.get().logout(mContextProvider).whenDone(Exec.inMain(), r -> {
                mAdapter.refresh(false, true);
                if (mOnClickLogout != null) {
                    mOnClickLogout.run();
                }
                return Result.none();
            });
        }
    }
}
