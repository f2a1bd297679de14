package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ViewManagementConsole;
import de.brilaro.cewe.applib.core.ui.task.info.UIS_Info;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.debug.UIS_Development;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.XTCIServerData;
import de.brilaro.core.collections.TypedMap;

/**
 * The developer console: in developer mode the app starts on the development screen; the console's server
 * choice writes the chosen ordering server into the configuration; the thread observer names the screen shown.
 */
@RunWith(RobolectricTestRunner.class)
public class DeveloperConsoleTest {

    @Test
    public void developerModeStartsOnTheDevelopmentScreenAndTheConsoleChoosesTheServer() throws Exception {
        try (AppRun run = new AppRun()) {
            run.setupDone()
                    .set(CWMConfiguration.CWCConfigPhotoworld.DEVELOPMENT_MODE, "true");
            ActivityCeweFotowelt activity = run.start();
            assertTrue(AppRun.waitFor(() -> run.screen() instanceof UIS_Development, 40));

            ViewManagementConsole.showAsDialog(run.controller());
            AppRun.settle(1);
            View panel = AppRun.find(activity, "Test default server");
            assertTrue(AppRun.screenTexts(activity).toString(), panel != null);
            // the panel's caption, then its description and "Execute" button
            ViewGroup box = (ViewGroup) panel.getParent();
            View execute = AppRun.find(activity, "Execute");
            for (int i = 0; i < box.getChildCount(); i++) {
                if (box.getChildAt(i) instanceof ViewGroup) {
                    execute = ((ViewGroup) box.getChildAt(i)).getChildAt(1);
                }
            }
            execute.performClick();
            AppRun.settle(1);
            assertEquals(XTCIServerData.createDefault().getUrl().toString(),
                    TypedMap.loadOrCreate(run.app.getConfigurationFile()).get(CWCXTCIService.XTCI_SERVER_URL));

            // the thread observer's report of a blocked main thread names the screen shown then
            run.controller().setGoingForward(() -> new UIS_Info(run.controller(), 0));
            assertTrue(AppRun.waitFor(() -> run.screen() instanceof UIS_Info, 30));
            PrintStream err = System.err;
            ByteArrayOutputStream log = new ByteArrayOutputStream();
            System.setErr(new PrintStream(log, true));
            try {
                Thread.sleep(12_000); // longer than the observer waits (10 s); the main looper does not run meanwhile
            } finally {
                System.setErr(err);
            }
            assertTrue(log.toString(), log.toString().contains("main thread blocked for") && log.toString().contains("(screen info)"));
        }
    }
}
