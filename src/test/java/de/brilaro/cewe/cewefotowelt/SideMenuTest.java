package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.info.UIS_Info;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.xtci.CWCXTCIService;

/**
 * The side menu of the start screen opens the screens of its items, and back returns to the start screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

    @Test
    public void infoItemOpensTheInfoScreenAndBackReturns() throws Exception {
        try (AppRun run = new AppRun()) {
            run.setupDone();
            ActivityCeweFotowelt activity = run.start();
            assertTrue(AppRun.waitFor(() -> run.screen() instanceof UIS_MainStart, 40));
            UIController.CWActionbarConfigurator bar = (UIController.CWActionbarConfigurator) run.controller().getActionbarConfigurator();
            // the real menu is built in the background (a first press may find only the placeholder)
            assertTrue(AppRun.waitFor(() -> {
                if (!bar.isSideMenuOpen()) {
                    activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
                }
                if (AppRun.find(activity, "Info") != null) {
                    return true;
                }
                bar.closeSideMenu();
                return false;
            }, 20));
            AppRun.tap(activity, "Info");
            assertTrue(AppRun.waitFor(() -> run.screen() instanceof UIS_Info, 30));
            assertEquals(false, bar.isSideMenuOpen());
            activity.onBackPressed();
            assertTrue(AppRun.waitFor(() -> run.screen() instanceof UIS_MainStart, 30));
        }
    }
}
