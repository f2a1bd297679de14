package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ViewManagementConsole;
import de.brilaro.cewe.applib.print.ui.task.a_selectprints.UIS_Photoselection;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos.UtilPhoto;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.model.StoreLocation;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Photo sources from the app's start: in the photo selection's file picker the cloud asks
 * for the login, lists its photos and one is picked; in a poster's editor a photo of Dropbox (after
 * its sign-in page), of Google's web albums (after the account picker) and of an SMB share (switched
 * on in the management console) goes on the page, and the photo bar's Back leads to the sources.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoSourcesAppTest {

    @Test
    public void cloudPhotoIsPickedInTheFilePicker() throws Exception {
        try (AppRun run = new AppRun()) {
            run.cloud.photos.put("ph1", new Object[]{"dune.jpg", "dune".getBytes(StandardCharsets.UTF_8), "0a1b"});
            Activity act = PrintsSteps.start(run);
            StoreLocation store = run.controller().getCEWE().getModule(CWMXTCIService.class).getXTCI().getStore(101);
            UtilPhoto.goToInstantPrintPhotoselection(act, store);
            PrintsSteps.waitForScreen(run, UIS_Photoselection.class, 20);
            // the cloud while logged out asks for its login
            AppRun.tap(act, "Cloud");
            WorkspaceAppTest.showsSoon((ActivityCeweFotowelt) act, "Please enter your e-mail address.", 20);
            AppRun.type(act, "Please enter your e-mail address.", "anna@mail.example");
            AppRun.type(act, "Password", "secret");
            AppRun.press(act, "Log in");

            // the cloud's photos without a date, one picked
            WorkspaceAppTest.showsSoon((ActivityCeweFotowelt) act, "Photos without a date", 20);
            AppRun.tap(act, "Photos without a date");
            List<View> photos = new ArrayList<>();
            assertTrue(AppRun.screenTexts(act).toString(), PrintsSteps.waitFor(() -> {
                photos.clear();
                List<View> all = new ArrayList<>();
                AppRun.collect(((UIS_Photoselection<?, ?>) run.screen()).getFilepicker().getView(), all);
                for (View v : all) {
                    if (v instanceof ViewImage2) {
                        photos.add(v);
                    }
                }
                return photos.size() == 1;
            }, 20));
            View v = photos.get(0);
            while (!v.isClickable() && v.getParent() instanceof View) {
                v = (View) v.getParent();
            }
            v.performClick();
            WorkspaceAppTest.showsSoon((ActivityCeweFotowelt) act, "1 selected", 20);
        }
    }

    /** Opens a poster's editor, whose photo bar shows the sources. */
    private static CWProject<?> poster(AppRun run, Activity act) throws Exception {
        UIController c = run.controller();
        main.run(() -> ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, c, "test", 1401, true, null));
        WorkspaceAppTest.showsSoon((ActivityCeweFotowelt) act, "Folders", 120);
        return ((AbsUIS_Editor<?, ?, ?>) run.screen()).getProject();
    }

    /** Picks the first photo the bar shows and puts it on the page: the page holds a photo of the data source. */
    private static void photoOnPage(Activity act, CWProject<?> poster, String dataSource) throws Exception {
        assertTrue(AppRun.screenTexts(act).toString(), AppRun.waitFor(() -> {
            List<View> all = new ArrayList<>();
            AppRun.collect(act.getWindow().getDecorView(), all);
            all.removeIf(v -> !(v instanceof ViewImage2) || !v.isClickable());
            all.stream().findFirst().ifPresent(View::performClick);
            return !all.isEmpty();
        }, 30));
        AppRun.tap(act, "Photo");
        // "Photo" adds an area holding the photo
        assertTrue(AppRun.waitFor(() -> ((ProjectDocument) poster.getModel().get()).getGroups().get(0).getSortedAreas().stream()
                .map(a -> a.getAbstraction(AreaImage.class))
                .anyMatch(i -> i != null && i.getImage() != null && i.getImage().getDataSourceId().equals(dataSource)), 30));
    }

    @Test
    public void dropboxPhotoGoesOnThePageAfterItsSignInAndBackShowsTheSources() throws Exception {
        try (AppRun run = new AppRun()) {
            Activity act = PrintsSteps.start(run);
            CWProject<?> poster = poster(run, act);
            AppRun.tap(act, "Dropbox");
            AppRun.webPage(act);
            WorkspaceAppTest.showsSoon((ActivityCeweFotowelt) act, "Photos", 30);
            AppRun.tap(act, "Photos");
            photoOnPage(act, poster, "dropbox");
            AppRun.tap(act, "Back");
            AppRun.tap(act, "Back");
            WorkspaceAppTest.showsSoon((ActivityCeweFotowelt) act, "Albums", 20);
        }
    }

    @Test
    public void webAlbumPhotoGoesOnThePageAfterTheAccountPicker() throws Exception {
        try (AppRun run = new AppRun()) {
            run.picasa();
            Activity act = PrintsSteps.start(run);
            CWProject<?> poster = poster(run, act);
            AppRun.tap(act, "Web albums");
            AppRun.pickAccount(act, "anna@gmail.example");
            WorkspaceAppTest.showsSoon((ActivityCeweFotowelt) act, "Winter", 30);
            AppRun.tap(act, "Winter");
            photoOnPage(act, poster, "picasa");
        }
    }

    @Test
    public void smbSharePhotoGoesOnThePageOnceTheConsoleSwitchesSmbOn() throws Exception {
        try (AppRun run = new AppRun()) {
            run.samba(1);
            Activity act = PrintsSteps.start(run);
            main.run(() -> ViewManagementConsole.showAsDialog(run.controller()));
            AppRun.settle(1);
            AppRun.pressBy(act, "Execute", "code: 'smb.on'");
            CWProject<?> poster = poster(run, act);
            AppRun.tap(act, "Network share");
            WorkspaceAppTest.showsSoon((ActivityCeweFotowelt) act, "Server", 20);
            AppRun.typeBeside(act, "Server", run.samba.host());
            AppRun.typeBeside(act, "User", "guest");
            AppRun.press(act, "OK");
            WorkspaceAppTest.showsSoon((ActivityCeweFotowelt) act, "photos", 30);
            AppRun.tap(act, "photos");
            photoOnPage(act, poster, "cifs");
        }
    }
}
