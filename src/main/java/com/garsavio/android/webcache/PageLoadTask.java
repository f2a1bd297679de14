/*
 * A UI-thread task that attaches the wrapper's callback handler under the name garsavio, then
 * loads the given URL or javascript: script into the web view and marks itself finished.
 */
package com.garsavio.android.webcache;

import android.webkit.WebView;

import com.garsavio.util.UiTask;

public class PageLoadTask extends UiTask implements Runnable {

    final WebViewWrapper wrapper;
    boolean started = false;
    String url;

    boolean finished = false;
    WebView webView;


    public PageLoadTask(WebViewWrapper wrapper, WebView view, String url) {
        super();
        this.wrapper = wrapper;
        this.url = url;
        this.webView = view;
    }

    @Override
    public void run() {

        // The interface is attached on every run, before any load; a null url only attaches it.
        webView.addJavascriptInterface(wrapper.callbackHandler, "garsavio");
        if(url != null){
            webView.loadUrl(url);
        }
        finish();
    }

}
