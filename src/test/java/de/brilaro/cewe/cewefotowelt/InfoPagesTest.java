package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.ui.task.info.UIS_Info;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.xtci.CWCXTCIService;

/**
 * The info pages (job J15): the customer service page shows the hotline the ordering server gives (its phone and
 * mail as buttons); the legal notice comes from the server's terms.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoPagesTest {

    @Test
    public void customerServiceAndLegalNoticeComeFromTheOrderingServer() throws Exception {
        try (AppRun run = new AppRun()) {
            run.setupDone();
            ActivityCeweFotowelt activity = run.start();
            assertTrue(AppRun.waitFor(() -> run.screen() instanceof UIS_MainStart, 40));
            run.controller().setGoingForward(() -> new UIS_Info(run.controller(), 0));
            assertTrue(AppRun.waitFor(() -> AppRun.find(activity, "+49 441 1234567") != null, 30));
            assertTrue(AppRun.find(activity, "service@fotoshop.example") != null);

            run.controller().setGoingForward(() -> new UIS_Info(run.controller(), 1));
            assertTrue(AppRun.waitFor(() -> AppRun.find(activity, "Legal notice") != null, 30));
            AppRun.tap(activity, "Legal notice");
            assertTrue(AppRun.screenTexts(activity).toString(),
                    AppRun.waitFor(() -> AppRun.find(activity, "Musterstr. 1") != null, 30));
        }
    }
}
