package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import de.brilaro.cewe.prints.CWProjectXTCIPrints;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import std.datasource.abstractions.dao.Id;

/**
 * Job "projects" from the app's start: the side menu's projects screen lists the projects made in
 * the app; a duplicate and a delete from a project's details take effect.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceAppTest {

    private static void tap(Activity act, String what) throws InterruptedException {
        View v = AppRun.find(act, what);
        assertNotNull("nothing shows " + what + ": " + AppRun.screenTexts(act), v);
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        AppRun.settle(1);
    }

    private static void waitFor(Activity act, String what, int seconds) throws InterruptedException {
        assertTrue("did not show " + what + ": " + AppRun.screenTexts(act), AppRun.waitFor(() -> AppRun.find(act, what) != null, seconds));
    }

    private static String project(CWWorkspace ws, String name) throws Exception {
        CWProjectXTCIPrints p = ws.create(CWProjectXTCIPrints.class, name, DTProjectStatus.ProjectStatus.Normal).get();
        p.initEmpty(name, Collections.singletonList(Id.create("photos", name + ".jpg")), "1234");
        assertTrue(p.save(CWProject.SafeKind.User).isOk());
        String id = p.getId();
        p.destroy();
        return id;
    }

    @Test
    public void projectsScreenListsDuplicatesAndDeletes() throws Exception {
        try (AppRun run = new AppRun()) {
            Activity act = run.start();
            waitFor(act, "Next", 120);
            tap(act, "Next");
            waitFor(act, "Home", 400);
            CWWorkspace ws = run.controller().getWorkspace();
            project(ws, "Holiday");
            project(ws, "Garden");

            act.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            AppRun.settle(2);
            tap(act, "My projects");
            waitFor(act, "Holiday", 60);
            waitFor(act, "Garden", 10);

            tap(act, "Holiday");
            waitFor(act, "Duplicate", 30);
            tap(act, "Duplicate");
            waitFor(act, "Copy of Holiday", 60);

            tap(act, "Garden");
            waitFor(act, "Delete", 30);
            tap(act, "Delete");
            tap(act, "Yes");
            assertTrue(AppRun.waitFor(() -> AppRun.find(act, "Garden") == null, 60));
            List<String> texts = AppRun.screenTexts(act);
            assertTrue(texts.toString(), texts.contains("Holiday") && texts.contains("Copy of Holiday"));
            assertFalse(texts.toString(), texts.contains("Garden"));
        }
    }
}
