package de.brilaro.cewe.applib.core.analytics;

import java.io.IOException;

import org.slf4j.LoggerFactory;

import de.brilaro.cewe.applib.core.analytics.actions.AppCheckpointAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.core.collections.TypedMap;

/**
 * Analytics events sent once per installation.
 */
public final class UtilAnalytics {

    private UtilAnalytics() {
    }

    /**
     * Tells the analytics that the user reached the checkpoint, the first time only (remembered in the configuration).
     */
    public static void sendActionIfNeeded(UIController<?> controller, AppCheckpointAction action) {
        CWMConfiguration conf = controller.getCEWE().getModule(CWMConfiguration.class);
        TypedMap.Entry sent = conf.getConfiguration().getEntry("ANALYTICS_CHECKPOINT_" + action.name());
        if (sent.getBoolean(false)) {
            return;
        }
        controller.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventVisitedCheckpoints(action);
        sent.setBoolean(true);
        try {
            conf.commit();
        } catch (IOException e) {
            LoggerFactory.getLogger(UtilAnalytics.class).warn("failed to remember checkpoint {}", action, e);
        }
    }
}
