package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;

/**
 * A row of the project list: preview, title and the time of the last save. Local and cloud
 * projects differ only in what their actions do (ViewProjectLocal, ViewProjectRemote).
 */
public abstract class ViewProject extends LinearLayout {
    private static final int PREVIEW_SIZE = 160;
    protected final AbsAnalyticsCewe mAnalytics;
    protected final ServiceProjects mServiceProjects;
    protected final ProjectsDataSet mProjectsDataSet;
    private final AdapterPageWorkspace.MobileWarningInfoProvider mMobileWarningInfoProvider;
    private final ImageView mPreview;
    private final TextView mTitle;
    private final TextView mDescription;
    private final AtomicInteger mBindSeq = new AtomicInteger();
    private ViewModel mModel;

    protected ViewProject(Context context, AbsAnalyticsCewe analytics, ServiceProjects serviceProjects,
                          AdapterPageWorkspace.MobileWarningInfoProvider mobileWarningInfoProvider,
                          ProjectsDataSet projectsDataSet) {
        super(context);
        mAnalytics = analytics;
        mServiceProjects = serviceProjects;
        mMobileWarningInfoProvider = mobileWarningInfoProvider;
        mProjectsDataSet = projectsDataSet;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = Math.round(8 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        mPreview = new ImageView(context);
        mPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(mPreview, new LayoutParams(PREVIEW_SIZE, PREVIEW_SIZE));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPadding(pad, 0, 0, 0);
        mTitle = new TextView(context);
        mTitle.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        mDescription = new TextView(context);
        texts.addView(mTitle);
        texts.addView(mDescription);
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public AdapterPageWorkspace.MobileWarningInfoProvider getMobileWarnerInfoProvider() {
        return mMobileWarningInfoProvider;
    }

    public ViewModel getModel() {
        return mModel;
    }

    /**
     * Shows the project; the preview loads in the background and is dropped when the row got
     * another project meanwhile.
     */
    public void setModel(ViewModel model) {
        mModel = model;
        final DTO dto = model.getDTO();
        String title = dto.get(DTDisplayName.class, "");
        mTitle.setText(title.isEmpty() ? getContext().getString(R.string.as_title_project_unnamed) : title);
        mDescription.setText(getProjectDescription(getContext(), dto));
        setActivated(model.getViewMode() == ViewModel.ViewModelMode.MULTISELECT && isSelected());
        mPreview.setImageResource(ViewProjectDetails.DEFAULT_IMAGE_MISSING_RESOURCE);
        final int seq = mBindSeq.incrementAndGet();
        final Context context = getContext();
        Task.create(Exec.inLowPriority(), () -> {
            // a project deleted meanwhile is not opened again for its preview
            if (seq != mBindSeq.get() || (!ViewProjectDetails.isOnlineProject(dto)
                    && !mServiceProjects.getWorkspace().has(dto.get(DTId.class).get().getLastSegment()).get())) {
                return Result.ok((Bitmap) null);
            }
            try {
                return Result.ok(ViewProjectDetails.loadProjectPreviewOrError(context, dto, mServiceProjects,
                        PREVIEW_SIZE, PREVIEW_SIZE, 0, null));
            } catch (InterruptedException e) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, e));
            }
        }).whenDone(Exec.inMain(), r -> {
            if (r.isOk() && seq == mBindSeq.get() && r.get() != null) {
                mPreview.setImageBitmap(r.get());
            }
            return Result.none();
        });
    }

    /**
     * The time of the project's last save, in the pattern of pm_tile_lastsavedat_datepattern;
     * empty when unknown.
     */
    public static String getProjectDescription(Context context, DTO projectDTO) {
        long lastMod = projectDTO.get(DTLastMod.class, 0L);
        if (lastMod <= 0) {
            return "";
        }
        return new SimpleDateFormat(context.getString(R.string.pm_tile_lastsavedat_datepattern)).format(new Date(lastMod));
    }

    /**
     * Runs the failed job of the project again.
     */
    public static void onRetry(Context context, ServiceProjects serviceProjects, String projectId, Throwable failReason) {
        serviceProjects.retry(projectId);
    }
}
