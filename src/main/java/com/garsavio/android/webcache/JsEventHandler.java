/*
 * Receives calls from page scripts through the JavaScript interface and turns them into automation
 * events or into results for waiting callers. Injection signals update the wrapper's last-signal
 * time. Sync answers land in callbackResult, which callSyncWithTimeout polls. DOM clicks, key
 * input and value changes become click or set-value events. Set-value events pass through an
 * aggregator that is flushed whenever input moves to another element or a click arrives, so one
 * field's edits travel together.
 */
package com.garsavio.android.webcache;

import android.view.KeyEvent;

import com.garsavio.android.GarsavioAndroidAutomation;
import com.garsavio.android.events.ClickEvent;
import com.garsavio.android.events.SetValueEvent;
import com.garsavio.communication.EventAggregator;
import com.garsavio.util.ErrorLog;

public class JsEventHandler {

    WebViewWrapper wrapper;

    public JsEventHandler(WebViewWrapper wrapper) {
        this.wrapper = wrapper;
    }

    /**
     * Null means no answer yet; the wrapper's polling loop treats any non-null value as the
     * finished result.
     */
    String callbackResult = null;
    /** Answer of the marker script the waiting sync call posted before its own; the answers before it belong to earlier calls. */
    String awaitedMarker = null;
    long lastEventTime = 0;
    /**
     * Id of the element whose input events are currently being aggregated; a different id flushes
     * the aggregator first.
     */
    int lastEventSeq = 0;
    /**
     * Last value queued by either input handler; a key event that repeats it is treated as Enter.
     */
    String lastValue = null;

    String lastClickId;
    EventAggregator eventAggregator = new EventAggregator();

    private void enqueue(SetValueEvent event) {
        eventAggregator.Enqueue(event, 1000, GarsavioAndroidAutomation.getEventSender());
    }

    public void onPageReady() {
    }

    public void onInjectionSignal() {
        ErrorLog.log("Injection signal.", this, 6);

        GarsavioAndroidAutomation.webUpdatePending = false;
        wrapper.markSignal();
    }

    /**
     * Called before each sync script is posted. It clears the old result and arms the marker, so
     * answers are ignored until the marker itself comes back.
     */
    void resetResult(String marker) {
        callbackResult = null;
        awaitedMarker = marker;
        ErrorLog.log("Result reset.", this, 6);
    }

    boolean hasResult() {
        return callbackResult != null;
    }

    String getResult() {
        return callbackResult;
    }

    /**
     * While a marker is armed, every incoming answer is dropped; the matching marker only disarms
     * it, and the next answer becomes the result. Example: call 4 arms garsavio-sync-4, a late
     * answer from call 3 is dropped, the marker is dropped and disarms, then the real answer is
     * stored.
     */
    public void onCallback(String data) {
        //NOTE: used when the script using this interface as a callback
        if (awaitedMarker != null) {
            if (awaitedMarker.equals(data)) {
                awaitedMarker = null;
            }
            return;
        }
        callbackResult = data;
        if (callbackResult != null) {
            // Logs at most 20 characters and always leaves out the final character, so a
            // one-character result logs as empty.
            ErrorLog.log("Callback got: " + callbackResult.substring(0, Math.min(Math.max(callbackResult.length() - 1, 0), 20)) + "...", this, 6);
        }

    }

    public void onLoadComplete(String elementIdStr) {
    }

    /**
     * Flushes pending value edits first, so they reach the sender before the click event.
     */
    public void onDomClick(String elementIdStr)
    {
        try {
            GarsavioAndroidAutomation.webUpdatePending = true;
            eventAggregator.SendNow();
            lastClickId = elementIdStr;
            ErrorLog.log("Dom Click Event: " + lastClickId, this, 6);
            GarsavioAndroidAutomation.getEventSender().send(
                    new ClickEvent(Integer.parseInt(lastClickId)));
        } catch (Exception ex) {
            ErrorLog.logException(ex);
        }
    }

    /**
     * Expects "elementId;value". A value equal to the last one queued is replayed as an Enter key
     * press and release instead of a new set-value event. A missing part or a non-numeric id ends
     * in the catch block and is only logged.
     */
    public void onDomKey(String eventData) {
        try {
            ErrorLog.log("Dom Key Event: " + eventData, this, 6);
            String[] parts = eventData.split(";");
            int elementId = Integer.parseInt(parts[0]);

            //different element -> commit previous one's events            
            if (elementId != lastEventSeq)
            {
            	eventAggregator.SendNow();
            	lastEventSeq = elementId;
            }
            
            String dataValue = parts[1];
            if (dataValue.equals(lastValue))
            {
            	KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
                KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER);
                GarsavioAndroidAutomation.Key(down);
                GarsavioAndroidAutomation.Key(up);
                return;
            }
            
            SetValueEvent setValueEvent = new SetValueEvent(elementId, "value", dataValue);
            lastValue = dataValue;
            enqueue(setValueEvent);

        } catch (Exception ex) {
            ErrorLog.logException(ex);
        }
    }
    
    /**
     * Uses the same "elementId;value" format as key events, but records the value under TagValue
     * and never turns a repeated value into Enter.
     */
    public void onDomValueChange(String eventData) {
        try {
            ErrorLog.log("Value Change Event: " + eventData, this, 6);
            String[] parts = eventData.split(";");
            int elementId = Integer.parseInt(parts[0]);
            
            //different element -> commit previous one's events            
            if (elementId != lastEventSeq)
            {
            	eventAggregator.SendNow();
            	lastEventSeq = elementId;
            }

            
            String dataValue = parts[1];

            SetValueEvent setValueEvent = new SetValueEvent(elementId, "TagValue", dataValue);
            lastValue = dataValue;

            enqueue(setValueEvent);

        } catch (Exception ex) {
            ErrorLog.logException(ex);
        }
    }

    /**
     * Replaces the cached page source with HTML the page sent itself.
     */
    public void onDomExternalUpdate(String source) {
        ErrorLog.log("Dom external update event.", this, 6);
        wrapper.updatePageSource(source);
    }
}
