package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.applib.print.ui.task.a_selectprints.UIS_Photoselection;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos.UtilPhoto;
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
 * Job "photo sources" from the app's start: in the photo selection's file picker the cloud asks
 * for the login, lists its photos and one is picked.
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
            // the photo selection's source settings: the cloud logs in
            act.onOptionsItemSelected(new RoboMenuItem(de.brilaro.cewe.applib.print.R.id.action_config));
            AppRun.settle(1);
            AppRun.press(act, "Log in");
            WorkspaceAppTest.showsSoon((ActivityCeweFotowelt) act, "Please enter your e-mail address.", 20);
            AppRun.type(act, "Please enter your e-mail address.", "anna@mail.example");
            AppRun.type(act, "Password", "secret");
            AppRun.press(act, "Log in");
            assertTrue(AppRun.waitFor(() -> AppRun.find(act, "Please enter your e-mail address.") == null, 20));

            // the cloud's photos without a date, one picked
            AppRun.tap(act, "Cloud");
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
}
