package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.content.Context;

import com.brilaro.wdg.IBitmap;

import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.analytics.actions.ProjectAction;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.cmp.CMPErr;
import de.brilaro.cewe.cmp.Project;
import de.brilaro.wdg.android.AndroidGraphics;

import std.Result;

/**
 * A project stored only in the cloud; it can be downloaded onto the device.
 */
public class ViewProjectRemote extends ViewProject {

    public ViewProjectRemote(Context context, AbsAnalyticsCewe analytics, ServiceProjects serviceProjects,
                             AdapterPageWorkspace.MobileWarningInfoProvider mobileWarningInfoProvider,
                             ProjectsDataSet projectsDataSet) {
        super(context, analytics, serviceProjects, mobileWarningInfoProvider, projectsDataSet);
    }

    /**
     * Downloads the cloud project (after asking when on mobile data).
     */
    public static void onClickDownload(Context context, AdapterPageWorkspace.MobileWarningInfoProvider mobileWarningInfoProvider,
                                       ServiceProjects serviceProjects, AbsAnalyticsCewe analytics, String remoteProjectId) {
        AdapterPageWorkspace.runWithMobileWarning(context, mobileWarningInfoProvider, () -> {
            serviceProjects.pull(remoteProjectId, analytics);
            analytics.eventProject(ProjectAction.DOWNLOAD);
        });
    }

    /**
     * The preview image the cloud keeps for the project.
     */
    public static IBitmap loadPreview(ServiceProjects serviceProjects, String remoteProjectId) throws Exception {
        Result<Project, CMPErr> project = serviceProjects.getRemoteProject(remoteProjectId);
        if (project.hasErr()) {
            throw project.getErr().asException();
        }
        Result<IBitmap, CMPErr> bmp = project.get().getPreview(in -> Result.ok(AndroidGraphics.getInstance().decodeStream(in)));
        if (bmp.hasErr()) {
            throw bmp.getErr().asException();
        }
        return bmp.get();
    }
}
