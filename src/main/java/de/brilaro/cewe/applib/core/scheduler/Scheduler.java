package de.brilaro.cewe.applib.core.scheduler;

import android.content.Context;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.CFWModuleManager;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.core.concurrent.ExceptionCallback;
import de.brilaro.core.concurrent.GCD;

import org.slf4j.LoggerFactory;

/**
 * Background jobs of the app that need not run at once.
 */
public final class Scheduler {

    private Scheduler() {
    }

    /**
     * Compacts the resource store in the background through the resources module's DLC manager; skipped while the
     * app has no DLC manager yet.
     */
    public static void scheduleCompaction(Context context) {
        GCD.submit("compactResources", () -> {
            CFWModuleManager mgr = ((AbsApplicationCewe) context.getApplicationContext()).getCEWEModuleManager();
            CWMResources resources = mgr == null ? null : mgr.getModule(CWMResources.class);
            DLCManager dlc = resources == null ? null : resources.getFactory().getDlcManager();
            if (dlc == null) {
                LoggerFactory.getLogger(Scheduler.class).info("no DLC manager yet: resource compaction skipped");
                return null;
            }
            dlc.compact();
            return null;
        }).addCallback(new ExceptionCallback());
    }
}
