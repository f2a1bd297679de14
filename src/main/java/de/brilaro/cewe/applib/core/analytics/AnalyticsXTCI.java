package de.brilaro.cewe.applib.core.analytics;

import android.app.Activity;
import android.app.Application;

import org.slf4j.LoggerFactory;

/**
 * Stand-in for the analytics sent to the ordering server (XTCI) with each session, which is not reachable from
 * this build: it sends nothing.
 */
public class AnalyticsXTCI extends AbsAnalyticsCewe {

    @Override
    public void onCreate(Application application) {
        LoggerFactory.getLogger(getClass()).debug("XTCI analytics stand-in: nothing is sent");
    }

    @Override
    public void eventActivityResume(Activity activity) {
    }

    @Override
    public void eventActivityPause(Activity activity) {
    }

    @Override
    public void reset() {
    }
}
