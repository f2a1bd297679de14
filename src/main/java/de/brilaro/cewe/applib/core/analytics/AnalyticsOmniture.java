package de.brilaro.cewe.applib.core.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import de.brilaro.cewe.applib.core.modules.CWCCustomization;
import de.brilaro.cewe.applib.core.modules.ServiceCacheObserver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the analytics over the Omniture (Adobe) tracking service, which is not reachable from this build:
 * it sends nothing and only logs the screens it would report.
 */
public class AnalyticsOmniture extends AbsAnalyticsCewe {

    private final Logger mLogger = LoggerFactory.getLogger(getClass());
    private final ServiceCacheObserver mCacheObserver;

    public AnalyticsOmniture(ServiceCacheObserver cacheObserver) {
        mCacheObserver = cacheObserver;
    }

    @Override
    public void onCreate(Application application) {
        mLogger.debug("omniture stand-in: nothing is sent");
    }

    @Override
    public void eventActivityResume(Activity activity) {
        mLogger.debug("omniture stand-in: resume {}", activity);
    }

    @Override
    public void eventActivityPause(Activity activity) {
        mLogger.debug("omniture stand-in: pause {}", activity);
    }

    @Override
    public void reset() {
    }

    /**
     * Stand-in for the filter rules of the tracked events, which the tracking service serves: there are none
     * here.
     */
    public static class FilterRuleFile {

        public static void initRules(Context context) {
        }

        public static void manageOmnitureRules(Context context, CWCCustomization customization) {
        }

        /**
         * @param force whether to renew the rules even when they are current
         */
        public static void manageOmnitureRules(Context context, CWCCustomization customization, boolean force) {
            manageOmnitureRules(context, customization);
        }
    }
}
