package de.brilaro.cewe.cewefotowelt.ui.task.util;

import android.content.Context;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.projectmanager.meta.DTProjectStatus;

/**
 * Starts new projects from the start screen.
 */
public final class UtilProject {

    /** Fills a new, empty project. */
    public interface ProjectInit<P extends CWProject> {
        void init(P project, String title) throws Exception;
    }

    private UtilProject() {
    }

    /**
     * Creates a project of the type in the workspace, fills it (off the main thread) and opens its editor; a
     * failure removes the project again and is shown.
     *
     * @param reason why the editor opens (for the log)
     */
    public static <P extends CWProject> void goToEditor(Class<P> type, Context context, String reason, ProjectInit<P> init) {
        UIController<?> ctrl = UIController.getInstance(context);
        Forked.fork(() -> {
            String title = "";
            P project = ctrl.getWorkspace().create(type, title, DTProjectStatus.ProjectStatus.Normal).get();
            try {
                init.init(project, title);
                ctrl.getCEWE().getModule(CWMAnalytics.class).getAnalytics()
                        .eventCreateProject(ctrl.getCEWE().getModule(CWMResources.class).getFactory(), project);
            } catch (Exception e) {
                ctrl.getWorkspace().remove(project.getId());
                main.run(() -> DefaultFutureManager.showExceptionDialog(ctrl, e, null, null, null));
                return;
            }
            main.run(() -> ctrl.switchToUIState(UIStates.UIDirection.Forward, project));
        });
    }
}
