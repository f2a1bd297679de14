package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.analytics.actions.ProjectAction;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import std.Lang;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTSnapshot;
import std.datasource.abstractions.dao.Snapshot;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryTransactionTags;

/**
 * A project stored on the device, and the actions on it: restore a snapshot, export, upload to
 * the cloud, rename.
 */
public class ViewProjectLocal extends ViewProject {

    public ViewProjectLocal(Context context, AbsAnalyticsCewe analytics, ServiceProjects serviceProjects,
                            AdapterPageWorkspace.MobileWarningInfoProvider mobileWarningInfoProvider,
                            ProjectsDataSet projectsDataSet) {
        super(context, analytics, serviceProjects, mobileWarningInfoProvider, projectsDataSet);
    }

    /**
     * The tagged snapshots of the project, newest first; empty when the project cannot be read.
     */
    public static List<Snapshot> getSnapshots(Context context, ServiceProjects serviceProjects, String projectId) {
        List<Snapshot> snapshots = new ArrayList<>();
        Result<DataSource, DSErr> data = serviceProjects.getWorkspace().loadProjectDataSource(projectId, false);
        if (data.hasErr()) {
            return snapshots;
        }
        try {
            DSQuery.Query query = Queries.getMaster(QueryTransactionTags.class).create(DSQuery.ProjectionBuilder.all());
            Result<List<DTO>, DSErr> tags = DS.list(data.get(), query);
            if (tags.isOk()) {
                for (DTO dto : tags.get()) {
                    Snapshot s = dto.get(DTSnapshot.class, null);
                    if (s != null) {
                        snapshots.add(s);
                    }
                }
            }
        } finally {
            Lang.destroy(data.get());
        }
        Collections.sort(snapshots, (a, b) -> Long.compare(b.getTimestamp(), a.getTimestamp()));
        return snapshots;
    }

    /**
     * Lets the user pick a snapshot and sets the project back to it.
     */
    public static void onRestore(Context context, ServiceProjects serviceProjects, DTO projectDTO, String projectId,
                                 List<Snapshot> snapshots, SimpleDateFormat sdf, AbsAnalyticsCewe analytics,
                                 Runnable onDone) {
        if (snapshots.isEmpty()) {
            return;
        }
        String[] labels = new String[snapshots.size()];
        for (int i = 0; i < labels.length; i++) {
            Snapshot s = snapshots.get(i);
            String date = sdf != null ? sdf.format(new Date(s.getTimestamp())) : new Date(s.getTimestamp()).toString();
            labels[i] = s.getName() == null ? date : date + " " + s.getName();
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.pm_action_restore)
                .setItems(labels, (dialog, which) -> {
                    serviceProjects.restore(projectId, snapshots.get(which));
                    analytics.eventProject(ProjectAction.RESTORE);
                    dialog.dismiss();
                    onDone.run();
                })
                .show();
    }

    /**
     * Exports the project into the app's export folder; the workspace's notification tells when
     * it is done.
     */
    public static void onExport(Context context, DTO projectDTO, String projectId, AbsAnalyticsCewe analytics,
                                ServiceProjects serviceProjects, Runnable onDone) {
        File dir = context.getExternalFilesDir("export");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "export");
        }
        String name = projectDTO.get(DTDisplayName.class, "").replaceAll("[^A-Za-z0-9 _-]", "_").trim();
        File target = new File(dir, (name.isEmpty() ? projectId : name) + ".awiz");
        serviceProjects.export(projectId, target, false);
        analytics.eventProject(ProjectAction.EXPORT);
        onDone.run();
    }

    /**
     * Uploads the project to the cloud (after asking when on mobile data).
     */
    public static void onUpload(Context context, String projectId,
                                AdapterPageWorkspace.MobileWarningInfoProvider mobileWarningInfoProvider,
                                ServiceProjects serviceProjects, AbsAnalyticsCewe analytics, Runnable onDone) {
        AdapterPageWorkspace.runWithMobileWarning(context, mobileWarningInfoProvider, () -> {
            serviceProjects.push(projectId, context, analytics);
            analytics.eventProject(ProjectAction.UPLOAD);
        });
        onDone.run();
    }

    /**
     * Asks for a new title and renames the project.
     */
    public static void onRename(Context context, DTO projectDTO, String projectId, ServiceProjects serviceProjects,
                                Runnable onDone) {
        final EditText input = new EditText(context);
        input.setSingleLine(true);
        input.setText(projectDTO.get(DTDisplayName.class, ""));
        new AlertDialog.Builder(context)
                .setTitle(R.string.pm_action_rename)
                .setView(input)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String title = input.getText().toString().trim();
                    if (!title.isEmpty()) {
                        serviceProjects.rename(projectId, title);
                    }
                    dialog.dismiss();
                    onDone.run();
                })
                .show();
    }
}
