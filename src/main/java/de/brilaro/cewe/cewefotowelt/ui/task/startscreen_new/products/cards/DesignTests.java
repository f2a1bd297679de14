package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards;

import android.widget.Toast;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ViewManagementConsole;
import de.brilaro.core.concurrent.GCD;

/**
 * Developer tests of the card designs, started from the management console.
 */
public class DesignTests {

    /**
     * Installs the console's card styles test: it loads the design categories of every card
     * article and reports how many could be loaded.
     */
    public static void initCheatCodes() {
        ViewManagementConsole.sCardStylesTest = (controller, arg) -> GCD.submit("testCardStyles", () -> {
            int loaded = UtilCard.loadDesignCategories(controller);
            main.run(() -> Toast.makeText(controller.getContext(), "card design categories loaded: " + loaded, Toast.LENGTH_LONG).show());
            return null;
        });
    }
}
