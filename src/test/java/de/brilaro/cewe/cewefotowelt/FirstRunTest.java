package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UIS_PartnerChoose;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.core.collections.TypedMap;

/**
 * The app's start from its launcher: a first run goes through the partner choice to the start screen and
 * stores the choice; a later start goes straight to the start screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Test
    public void firstRunGoesThroughThePartnerChoiceToTheStartScreen() throws Exception {
        try (AppRun run = new AppRun()) {
            ActivityCeweFotowelt activity = run.start();
            assertTrue("partner choice: " + AppRun.screenTexts(activity), AppRun.waitFor(() -> run.screen() instanceof UIS_PartnerChoose, 30));
            UIS_PartnerChoose choose = (UIS_PartnerChoose) run.screen();
            assertTrue(AppRun.waitFor(() -> choose.getChosen() != null, 30));
            // the partners of the app's group from the resource set: Germany first
            assertEquals("DE", choose.getChosen().getLocale().getCountry());
            AppRun.tap(activity, "Next");
            assertTrue("start screen: " + AppRun.screenTexts(activity), AppRun.waitFor(() -> run.screen() instanceof UIS_MainStart, 40));
            TypedMap cfg = TypedMap.loadOrCreate(run.app.getConfigurationFile());
            assertTrue(new CWMSetup.CWCSetup(cfg).isSetupComplete());
            assertEquals(Integer.valueOf(1000), cfg.getEntry(CWCXTCIService.XTCI_KEYACCOUNT_ID).getInteger());
        }
    }

    @Test
    public void laterStartGoesStraightToTheStartScreen() throws Exception {
        try (AppRun run = new AppRun()) {
            run.setupDone();
            run.start();
            boolean[] sawChoice = {false};
            assertTrue(AppRun.waitFor(() -> {
                sawChoice[0] |= run.screen() instanceof UIS_PartnerChoose;
                return run.screen() instanceof UIS_MainStart;
            }, 40));
            assertFalse(sawChoice[0]);
        }
    }

    @Test
    @Config(qualifiers = "de-rAT")
    public void partnerOfTheDevicesCountryIsChosenAtFirst() throws Exception {
        try (AppRun run = new AppRun()) {
            run.start();
            assertTrue(AppRun.waitFor(() -> run.screen() instanceof UIS_PartnerChoose
                    && ((UIS_PartnerChoose) run.screen()).getChosen() != null, 30));
            assertEquals("AT", ((UIS_PartnerChoose) run.screen()).getChosen().getLocale().getCountry());
        }
    }
}
