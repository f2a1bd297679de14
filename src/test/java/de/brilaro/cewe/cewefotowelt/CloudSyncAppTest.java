package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.ui.task.workspace.UIS_Workspace;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.prints.CWProjectXTCIPrints;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import std.datasource.abstractions.dao.Id;

/**
 * Projects with the cloud, from the app's start: a project goes up to the cloud (logging in
 * on the way) and, deleted on the device, comes back down from the cloud list.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncAppTest {

    @Test
    public void projectGoesUpToTheCloudAndComesBackDown() throws Exception {
        try (AppRun run = new AppRun()) {
            run.setupDone();
            ActivityCeweFotowelt act = run.start();
            assertTrue(AppRun.waitFor(() -> run.screen() instanceof UIS_MainStart, 60));
            // a prints project of a photo on the device, as the photo selection makes one
            File photo = new File(act.getFilesDir(), "beach.jpg");
            Files.write(photo.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9});
            SM.get().getSourceBySourceId("SourceExplorer").get().getDataSource();
            CWWorkspace ws = run.controller().getWorkspace();
            CWProjectXTCIPrints p = ws.create(CWProjectXTCIPrints.class, "Beach", DTProjectStatus.ProjectStatus.Normal).get();
            p.initEmpty("Beach", Collections.singletonList(Id.create("local-fs", photo.getAbsolutePath().substring(1).split("/"))), "1301");
            assertTrue(p.save(CWProject.SafeKind.User).isOk());
            p.destroy();

            WorkspaceAppTest.sideMenu(run, act, "My projects");
            assertTrue(AppRun.waitFor(() -> run.screen() instanceof UIS_Workspace, 20));
            WorkspaceAppTest.showsSoon(act, "Beach", 20);
            AppRun.tap(act, "Beach");
            WorkspaceAppTest.showsSoon(act, "Upload to the cloud", 20);
            AppRun.tap(act, "Upload to the cloud");
            if (AppRun.find(act, "You are on mobile data. Transfer the project anyway?") != null) {
                AppRun.press(act, "OK");
            }
            WorkspaceAppTest.showsSoon(act, "Please enter your e-mail address.", 20);
            AppRun.type(act, "Please enter your e-mail address.", "anna@mail.example");
            AppRun.type(act, "Password", "secret");
            AppRun.press(act, "Log in");

            // up in the cloud
            AppRun.press(act, "Cloud");
            WorkspaceAppTest.showsSoon(act, "Beach", 20);

            // deleted on the device
            AppRun.press(act, "On this device");
            AppRun.tap(act, "Beach");
            WorkspaceAppTest.showsSoon(act, "Delete", 20);
            AppRun.tap(act, "Delete");
            AppRun.press(act, "OK");
            assertTrue(AppRun.screenTexts(act).toString(), AppRun.waitFor(() -> AppRun.find(act, "Beach") == null, 20));

            // down from the cloud
            AppRun.press(act, "Cloud");
            WorkspaceAppTest.showsSoon(act, "Beach", 20);
            AppRun.tap(act, "Beach");
            WorkspaceAppTest.showsSoon(act, "Download", 20);
            AppRun.tap(act, "Download");
            if (AppRun.find(act, "You are on mobile data. Transfer the project anyway?") != null) {
                AppRun.press(act, "OK");
            }
            AppRun.press(act, "On this device");
            WorkspaceAppTest.showsSoon(act, "Beach", 30);
        }
    }
}
