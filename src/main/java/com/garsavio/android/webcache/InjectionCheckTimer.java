/*
 * A wait condition bound to one wrapper that keeps reporting injection as needed until the
 * wrapper's page says the automation script is present.
 */
package com.garsavio.android.webcache;

import com.garsavio.util.WaitCondition;

class InjectionCheckTimer extends WaitCondition {

    final WebViewWrapper wrapper;

    InjectionCheckTimer(WebViewWrapper wrapper, long timeout) {
        super(timeout);
        this.wrapper = wrapper;
    }

    @Override
    protected boolean needsInjection() {
        return !wrapper.isInjected();
    }
}
