/*
 * Installs a touch listener on a view that reports each touch to GarsavioAndroidAutomation.Touch
 * and then hands it to the view's previous touch listener. It returns that listener's result, or
 * false when there was none. Reflective access to the listener slot goes through a strategy chosen
 * once, by SDK level, in the static initializer; if that choice throws, strategy stays null and
 * each Apply only logs the failure.
 */
package com.garsavio.android.classextentions;

import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.garsavio.android.GarsavioAndroidAutomation;
import com.garsavio.util.ErrorLog;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Wraps a view's existing touch listener so that touches reach GarsavioAndroidAutomation before the
 * app's own handler sees them.
 */
public class RxOnTouchListener implements View.OnTouchListener {
	static RxOnTouchListenerIReflectionStrategy strategy;
	static final String LISTENER_INFO_FIELD = "mListenerInfo";
	static final String LISTENER_FIELD = "mOnTouchListener";
	private View.OnTouchListener wrappedListener;
	static ConcurrentLinkedQueue pendingEvents;
	
	static {
		try {
			if (Build.VERSION.SDK_INT >= 15)
				strategy = new RxOnTouchListenerReflectionStrategyAPI15();
			else
				strategy = new RxOnTouchListenerReflectionStrategyAPILower15();
		} catch (Exception e) {
			ErrorLog.logException(e);
		}
		pendingEvents = new ConcurrentLinkedQueue();
	}
	
	private RxOnTouchListener(View.OnTouchListener listener) {
		this.wrappedListener = listener;
	}
	
	public static void Apply(View v) {
		try {
			View.OnTouchListener originalListener = strategy.GetListener(v);
			// Returning when the view already carries this wrapper keeps repeated Apply calls from
			// chaining wrappers and reporting one touch several times.
			if (originalListener instanceof RxOnTouchListener) {
				return;
			}
			strategy.SetListener(v, new RxOnTouchListener(originalListener));
		} catch (Exception e) {
			ErrorLog.logException(e);
		}
	}
	
	private void Post(MotionEvent event)  {
		this.pendingEvents.add(MotionEvent.obtain(event));
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try {
			// WebView touches are not reported to the automation hook, but they still reach the
			// wrapped listener.
			if (!(v instanceof WebView))
				GarsavioAndroidAutomation.Touch(event, v);
			if (this.wrappedListener != null)
				return this.wrappedListener.onTouch(v, event);
			else 
				return false;
		} catch (Exception e) {
			ErrorLog.logException(e);
			return false;
		}
	}
}
