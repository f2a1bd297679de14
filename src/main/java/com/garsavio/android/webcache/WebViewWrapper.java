/*
 * Drives one WebView for automation. It configures the view, watches for the automation script,
 * and runs JavaScript synchronously by posting it and polling for the answer. It also maps DOM
 * element geometry to screen pixels for clicks and scrolling. Every script goes to the UI thread
 * through report, which wraps it in a PageLoadTask; answers come back through JsEventHandler. Most
 * element operations first wait on injectionTimer until the page reports the script present.
 * clickElement also waits on settleTimer, which ensureVisible restarts after scrolling.
 */
package com.garsavio.android.webcache;

import android.hooks.AndroidHook;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.garsavio.android.GarsavioAndroidAutomation;
import com.garsavio.android.UiElement;
import com.garsavio.android.helpers.Bounds;
import com.garsavio.android.webcache.tasks.Reporter;
import com.garsavio.android.webcache.tasks.ViewState;
import com.garsavio.android.webcache.tasks.WebViewActions;
import com.garsavio.util.Cooldown;
import com.garsavio.util.ErrorLog;
import com.garsavio.util.ThreadUtil;
import com.garsavio.util.TickTimer;
import com.garsavio.util.UiTask;
import com.garsavio.util.WaitCondition;

public class WebViewWrapper implements Reporter {

    /**
     * Limit for every sync call made through getString and for the injection wait.
     */
    private static final int SYNC_TIMEOUT_MS = 5000;
    /**
     * Used both as the settle delay after scrolling and as the watcher's tick period.
     */
    private static final long INJECTION_WATCH_MS = 1500;

    /**
     * Minimum gap between polled page-source reads; a source pushed by the page resets the same
     * clock.
     */
    private static final int UPDATE_INTERVAL_MS = 3000;
    private static final String EMPTY = "";
    private static final String FALSE_VALUE = "false";
    private static final String TRUE_VALUE = "true";
    private static final String ERROR = "error";
    private static final String JS_INTERFACE_NAME = "garsavio";

    private final static String LOADING = "loading";
    private final static String INVALID = "invalid";
    private final static String COMPLETE = "complete";
    
    private static final String FIELD_SEPARATOR = ";";

    WebView webView;
    private long lastPollTime = 0L;

    /**
     * Written by markSignal when the page sends its injection signal, and read by the watcher.
     */
    long lastSignalTime = 0;
    private String pageSource;
    private String status = INVALID;

    private String pageUrl = EMPTY;
    private final Object syncLock = new Object();
    /**
     * Incremented once per sync call so that each call's marker differs from the last.
     */
    private int syncCount = 0;

    private Cooldown settleTimer = new Cooldown(INJECTION_WATCH_MS);
    private WaitCondition injectionTimer = new InjectionCheckTimer(this, SYNC_TIMEOUT_MS);
    TickTimer injectionWatcher = new InjectionWatcher(this, INJECTION_WATCH_MS);

    JsEventHandler callbackHandler = new JsEventHandler(this);

    public WebViewWrapper(WebView webView) {
        super();
        init(webView);
        ErrorLog.log("WebViewWrapper created.", this, 6);
    }


    /**
     * Runs a sync check script; a timeout returns null, which counts as not injected.
     */
    final boolean isInjected() {
        return "true".equals(getString(WebScripts.checkAutomationInjected(), null));
    }

    /**
     * Enables JavaScript and DOM storage, turns off caching and form saving, and registers the
     * callback interface. It then reloads so the current page runs with these settings, and starts
     * the watcher.
     */
    private void init(WebView view){
        this.webView = view;

        WebSettings webSettings = view.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAppCacheEnabled(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSaveFormData(false);

        view.clearCache(true);
        // we use a javascript interface for this.
        // and need to enable the wv for it.
        view.addJavascriptInterface(this.callbackHandler, JS_INTERFACE_NAME);
        view.reload();
        injectionWatcher.Start();
    }    
    

    /**
     * The click lands on the anchor of a 10-pixel square around the element's anchor point,
     * shifted by the web view's on-screen origin. A point at or past the right edge is pulled 15
     * pixels inside. Example: with the view at x=0 and width 1080, x=1100 becomes 1065.
     */
    private void injectClick(Bounds sBounds, String anchor, int action){

        Bounds bounds = getWebViewBounds();
        Bounds area = GeometryUtil.createTouchArea(sBounds, anchor);
        int[] xy = GeometryUtil.getCenterPoint(area, anchor);

        int xx = (int) bounds.x + xy[0];
        int yy = (int) bounds.y + xy[1];

        if(xx >= bounds.x + bounds.width){
            xx = (int) (bounds.x + bounds.width - 15);
        }
        System.out.println("WebView click on " + xx + "/" + yy);
        AndroidHook.injectClick(xx, yy, action);
    }

    /**
     * Reads the URL directly when already on the UI thread, and otherwise through WebViewActions.
     */
    private String currentUrl() { 
    	if (ThreadUtil.isUiThread())
    	{
    		return webView.getUrl();
    	}
    	
    	return WebViewActions.getUrl(webView);
	}
    
    /**
     * Pauses 500 ms after requesting the scroll, and waits up to the sync timeout for the script
     * to run.
     */
    private void scrollToElement(int elementId) throws InterruptedException{
    	//First scroll Element into view
        getString(WebScripts.scrollElementIntoView(elementId), EMPTY);
        Thread.sleep(500);
    }
    
    /**
     * Converts the current scroll from screen pixels to DOM units by dividing by the scale before
     * passing it to the script.
     */
    private void scrollToPosition(int elementId) throws InterruptedException{
        //Scroll to right position
    	ViewState state = getMetrics();
    	report(WebScripts.scrollToRightIfNeeded(elementId, (int) (state.scrollX / state.scale), (int) (state.scrollY / state.scale)));
    	Thread.sleep(500);
    }
    
    /**
     * Acts only when the element lies outside the viewport. It converts the rect to page
     * coordinates and scrolls to the smaller of the centring position and the position aligning
     * the element's far edge, never below 0. Example: viewport 1000 wide, element at page x 3000
     * and width 200: centring gives 2600 and right alignment gives 2200, so it scrolls to 2200.
     */
    private void adjustScroll(int elementId){
    	ViewState state = getMetrics();
    	Bounds viewport = new Bounds(0, 0, state.width, state.height);
    	Bounds elementBounds = getElementRect(elementId);		
		if (!viewport.overlaps(elementBounds))
		{    		
    		
    		elementBounds.x  += state.scrollX;
    		elementBounds.y += state.scrollY;		
    		
    		// page scroll values
    		int maxElementMiddleX =  (int)(elementBounds.x + elementBounds.width/2) -  state.width/2;
	        int maxElementRightX = (int)(elementBounds.x + elementBounds.width) - state.width;
	        
	        int newPageScrollX = Math.min(Math.max(0, maxElementMiddleX), Math.max(0, maxElementRightX));
	        
	        int maxElementMiddleY = (int)(elementBounds.y + elementBounds.height/2) -  state.height/2;
	        int maxElementBottomY = (int)(elementBounds.y + elementBounds.height) - state.height;
	        int newPageScrollY = Math.min(Math.max(0, maxElementMiddleY), Math.max(0, maxElementBottomY));
	        
	        WebViewActions.scrollTo(webView, newPageScrollX, newPageScrollY);
		}
    }
    
    public String getStatus() {
        return status;
    }


    /**
     * Does nothing unless more than 3000 ms have passed since the last poll or push and the view
     * has a URL. A null answer keeps the previous source, and status becomes complete whenever any
     * source is held.
     */
    public void refreshPageSource() {
    	
        long elapsed = System.currentTimeMillis() - lastPollTime;
        
        if (elapsed > UPDATE_INTERVAL_MS) {
        	if (WebViewActions.getUrl(webView) == null) {
                return; //No page yet ready to get source
            }
            
                 
        	String buildJsInit = WebScripts.buildInitScript();
        	          
        	lastPollTime = System.currentTimeMillis();

            String source = this.getString(buildJsInit, null);
            pageSource = source != null ? source : pageSource;
            status = pageSource != null ? COMPLETE : INVALID;

            pageUrl = currentUrl();
        }

    }

    public String  getPageSource() {
        return pageSource;
    }

    /**
     * Uses the registered element's bounds for the web view when one exists; otherwise uses the
     * view's own size at origin 0,0.
     */
    public Bounds getWebViewBounds() {
        UiElement fe = GarsavioAndroidAutomation.getElementRegistry().findByView(webView);
        if (fe != null) {
            return fe.getBounds();
        }
        return new Bounds(0, 0, webView.getWidth(), webView.getHeight());
    }


    public ViewState getMetrics(){
        return WebViewActions.getViewState(webView);
    }

    @Override
    public String getString(String script, String defValue) {
        return callSyncWithTimeout(script, defValue, SYNC_TIMEOUT_MS);
    }


    /**
     * syncLock serialises calls, so only one marker is armed at a time. The marker script is
     * posted before the real one, and JsEventHandler drops answers until the marker returns, so a
     * late reply from a timed-out earlier call is not taken as this call's result. It polls every
     * 30 ms and returns defValue on timeout.
     */
    public String callSyncWithTimeout(String script, String defValue, int timeout) {

        synchronized (syncLock) {
        	
        	
            ErrorLog.log("Sync call started.", this, 6);
            // for calls we need to use the timeout.
            long start = System.currentTimeMillis();
            String marker = "garsavio-sync-" + (++syncCount);
            callbackHandler.resetResult(marker);
            
            // post to ensure it is called from the UI thread; the marker's answer comes after any late answer of an earlier call
            report(JsScriptBuilder.resultOf("'" + marker + "'").toScript());
            report(script);
                        
            long current = start;
            long elapsed = current - start;

            while (!callbackHandler.hasResult() && (elapsed < timeout)) {
                // give it some time (spare cpu)
                ThreadUtil.sleep(30L);
                current = System.currentTimeMillis();
                elapsed = current - start;
            }
            if (elapsed >= timeout) {
                ErrorLog.log("Timeout sync call " + elapsed + "ms", this, 6);
                return defValue;
            } else {
                ErrorLog.log("Sync call " + elapsed + "ms", this, 6);
                return callbackHandler.getResult();
            }
        }
    }

    public void highlight(int id, int color) {
        try {
            injectionTimer.await();
            System.out.println("Highlight " + id);
            WebViewActions.reportInBackground(this, id, color);
            
        } catch (Exception ex) {
            ErrorLog.logException(ex);
        }
    }



    /**
     * Waits for injection and for any remaining settle time before measuring, so the rect reflects
     * the final scroll position.
     */
    public void clickElement(int id, String anchor, int action) {
        injectionTimer.await();
        settleTimer.waitRemaining();
        Bounds originBounds = getElementRect(id);
        injectClick(originBounds, anchor, action);


    }

    public void setElementValue(int id, String attributeKey, Object value) {
        try {
            // do not modify the given string but use a local variable if conversion is needed
            String modifiedKey = attributeKey;

            if (modifiedKey.toLowerCase().equals("tagvalue")) {
                modifiedKey = "value";
            }
            if (modifiedKey.toLowerCase().equals("pageurl")) {
                System.out.println("Load Page: " + value.toString());
                String url = value.toString();
                if (!url.contains("://")) {
                    url = "http://" + url;
                }
                report(url);
            } else {
            	injectionTimer.await();
                System.out.println("Set Value: " + modifiedKey + " = " + value.toString());
                report(WebScripts.setElementAttribute(id, modifiedKey, value.toString()));
            }
        } catch (Exception ex) {
            ErrorLog.logException(ex);
        }

    }
    

    public String getPageUrl() {
        return pageUrl;
    }

    public void clearWebViewCache() {
        WebViewActions.requestFocus(webView);
    }

    public String getDocumentHtml() {
        try {
            injectionTimer.await();
            System.out.println("GetDocumentHtml:");
            return getString(WebScripts.getHtml(), EMPTY);
        } catch (Exception ex) {
            ErrorLog.logException(ex);
            // On error, the exception message is returned in place of HTML.
            return ex.getMessage();
        }

    }


    void markSignal() {
        this.lastSignalTime = System.currentTimeMillis();
    }


    public Object getStyle(int id, String cssAttrKey) {
        try {
            injectionTimer.await();
            System.out.println("GetStyle: " + cssAttrKey);
            return getString(WebScripts.getStyle(id, cssAttrKey), EMPTY);
        } catch (Exception ex) {
            ErrorLog.logException(ex);
            return ex.getMessage();
        }
    }


    public Object setStyle(int id, String cssAttrKey, String cssAttrValue) {
        try {
        	injectionTimer.await();
            System.out.println("SetStyle: " + cssAttrKey + " = " + cssAttrValue);
            String setStyle = WebScripts.setStyle(id, cssAttrKey, cssAttrValue);
            // The result is discarded; the sync call only makes this method wait until the script
            // has run or timed out.
            getString(setStyle, EMPTY);
            return EMPTY;
        } catch (Exception ex) {
            ErrorLog.logException(ex);
            return ex.getMessage();
        }


    }


	/**
	 * Handles source pushed by the page. It resets the poll clock, so refreshPageSource skips
	 * polling for the next 3000 ms, and clears the pending-update flag.
	 */
	public void updatePageSource(String html) {
		lastPollTime = System.currentTimeMillis();
        pageSource = html;
        status = COMPLETE;
        GarsavioAndroidAutomation.webUpdatePending = false;

        pageUrl = currentUrl();

    }


	/**
	 * Expects "left;top;right;bottom" in DOM units, scales them by the view scale and subtracts
	 * the scroll to get view-relative pixels. A timeout yields an empty rect at 0,0. Example:
	 * 100;50;200;80 at scale 2 with scroll (0,40) gives Bounds(200, 60, 200, 60).
	 */
	protected Bounds getElementRect(int id) {
        String boundsStr = getString(WebScripts.getAbsoluteRect(id), "0;0;0;0");

        ViewState state = getMetrics();

        String[] parts = boundsStr.split(WebViewWrapper.FIELD_SEPARATOR);

        // DOM coordinates scaled to screen pixels
        float left = Float.parseFloat(parts[0]) * state.scale;
        float top = Float.parseFloat(parts[1]) * state.scale;
        float right = Float.parseFloat(parts[2]) * state.scale;
        float bottom = Float.parseFloat(parts[3]) * state.scale;

        return new Bounds(left - state.scrollX, top - state.scrollY, right - left, bottom - top);
    }


    /**
     * Every script or URL is loaded on the UI thread, and each load re-registers the JavaScript
     * interface first.
     */
    @Override
    public void report(String script) {
        PageLoadTask task = new PageLoadTask(this, webView, script);
        UiTask.post(webView, task);
    }


	public String executeScript(String script) {
		try {
            injectionTimer.await();
            System.out.println("ExecuteScript: " + script);
            
            String content = WebScripts.callScript(script);
            return getString(content, EMPTY);
        } catch (Exception ex) {
            ErrorLog.logException(ex);
            return ex.getMessage();
        }
	}


	/**
	 * Scrolls in three passes, in order: DOM scroll into view, then a script-side correction, then
	 * a native scroll if the element is still off-screen. Restarting the settle timer makes a
	 * following click wait up to 1500 ms.
	 */
	public void ensureVisible(int elementId) {
		try {
			System.out.println("EnsureVisible: " + elementId);
			injectionTimer.await();
			scrollToElement(elementId);
			scrollToPosition(elementId);
			adjustScroll(elementId);       
            settleTimer.restart();
		} catch (Exception ex) {
		        ErrorLog.logException(ex);
		 }
	}


	/**
	 * Posts a DOM click without waiting for injection or for a result.
	 */
	public void jsClickElement(int elementId) {
        System.out.println("WebView js click on element with id " + elementId);
        report(WebScripts.clickElement(elementId));
        
	}


	public String getInnerHtml(int elementId) {
		try {
            injectionTimer.await();
            System.out.println("GetInnerHtml:");
            
            String content = WebScripts.getInnerHtml(elementId);
            return getString(content, EMPTY);
        } catch (Exception ex) {
            ErrorLog.logException(ex);
            return ex.getMessage();
        }
	}


}
