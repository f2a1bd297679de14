package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.workspace.UIS_Workspace;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.prints.CWProjectXTCIPrints;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import std.datasource.abstractions.dao.Id;

/**
 * Projects from the app's start: the side menu's projects screen lists the projects made in
 * the app; a duplicate and a delete from a project's details take effect.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceAppTest {

    /** A prints project as the photo selection makes one. */
    private static void project(CWWorkspace ws, String name) throws Exception {
        CWProjectXTCIPrints p = ws.create(CWProjectXTCIPrints.class, name, DTProjectStatus.ProjectStatus.Normal).get();
        p.initEmpty(name, Collections.singletonList(Id.create("photos", name + ".jpg")), "1234");
        assertTrue(p.save(CWProject.SafeKind.User).isOk());
        p.destroy();
    }

    static void sideMenu(AppRun run, ActivityCeweFotowelt activity, String item) throws InterruptedException {
        UIController.CWActionbarConfigurator bar = (UIController.CWActionbarConfigurator) run.controller().getActionbarConfigurator();
        assertTrue(AppRun.waitFor(() -> {
            if (!bar.isSideMenuOpen()) {
                activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            }
            if (AppRun.find(activity, item) != null) {
                return true;
            }
            bar.closeSideMenu();
            return false;
        }, 60));
        AppRun.tap(activity, item);
    }

    static void showsSoon(ActivityCeweFotowelt activity, String text, int seconds) throws InterruptedException {
        assertTrue(text + " not in " + AppRun.screenTexts(activity), AppRun.waitFor(() -> AppRun.find(activity, text) != null, seconds));
    }

    @Test
    public void projectsScreenListsDuplicatesAndDeletes() throws Exception {
        try (AppRun run = new AppRun()) {
            run.setupDone();
            ActivityCeweFotowelt act = run.start();
            assertTrue(AppRun.waitFor(() -> run.screen() instanceof UIS_MainStart, 60));
            CWWorkspace ws = run.controller().getWorkspace();
            project(ws, "Holiday");
            project(ws, "Garden");

            sideMenu(run, act, "My projects");
            assertTrue(AppRun.waitFor(() -> run.screen() instanceof UIS_Workspace, 20));
            showsSoon(act, "Holiday", 20);
            showsSoon(act, "Garden", 10);

            AppRun.tap(act, "Holiday");
            showsSoon(act, "Duplicate", 20);
            AppRun.tap(act, "Duplicate");
            showsSoon(act, "Copy of Holiday", 20);

            AppRun.tap(act, "Garden");
            showsSoon(act, "Delete", 20);
            AppRun.tap(act, "Delete");
            AppRun.tap(act, AppRun.find(act, "Yes") != null ? "Yes" : "OK");
            assertTrue(AppRun.screenTexts(act).toString(), AppRun.waitFor(() -> AppRun.find(act, "Garden") == null, 20));
            assertTrue(AppRun.find(act, "Holiday") != null);
            assertTrue(ws.getIndex().isOk());
        }
    }
}
