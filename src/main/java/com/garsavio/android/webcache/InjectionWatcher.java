/*
 * A periodic check that re-reads the page source when a loaded page has been silent too long and
 * the automation script appears to be absent.
 */
package com.garsavio.android.webcache;

import com.garsavio.android.GarsavioAndroidAutomation;
import com.garsavio.android.webcache.tasks.WebViewActions;
import com.garsavio.util.ErrorLog;
import com.garsavio.util.TickTimer;

class InjectionWatcher extends TickTimer {

    final WebViewWrapper wrapper;

    InjectionWatcher(WebViewWrapper wrapper, long timeout) {
        super(timeout);
        this.wrapper = wrapper;
    }

    @Override
    public void onTick() {

        // Acts only once the web view has a URL. If more than 1500 ms have passed since the last
        // injection signal and isInjected is false, it marks an update pending and refreshes; a
        // recent signal clears the pending flag instead.
        if (WebViewActions.getUrl(wrapper.webView) != null) {
            long delta = System.currentTimeMillis() - wrapper.lastSignalTime;
            if (delta > 1500L) {
                if (!wrapper.isInjected()) {
                    GarsavioAndroidAutomation.webUpdatePending = true;
                    ErrorLog.log("Injection watcher triggering update. Last signal " + delta + " ago.", this, 6);
                    wrapper.refreshPageSource();
                } else {
                    ErrorLog.log("Warning: Injection watcher no update needed but last signal " + delta + " ago.", this, 6);
                }
            } else {
               GarsavioAndroidAutomation.webUpdatePending = false;
            }
        }
        // Restarts this same timer at the end of each tick, whether or not a URL was present, so
        // the checks keep recurring.
        wrapper.injectionWatcher.Start();
    }
}
