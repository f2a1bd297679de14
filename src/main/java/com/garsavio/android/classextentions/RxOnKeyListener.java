/*
 * Installs a key listener on a view that passes each key event to GarsavioAndroidAutomation.Key
 * and then to the listener the view had before, returning that listener's result, or false when
 * there was none. The view's listener slot is read and written by reflection through a strategy
 * picked once, by SDK level, in the static initializer.
 */
package com.garsavio.android.classextentions;

import android.os.Build;
import android.view.KeyEvent;
import android.view.View;

import com.garsavio.android.GarsavioAndroidAutomation;
import com.garsavio.util.ErrorLog;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Wraps a view's existing key listener so that every key event reaches GarsavioAndroidAutomation
 * before the app's own handler sees it.
 */
public class RxOnKeyListener implements View.OnKeyListener {
	static RxOnKeyListenerIReflectionStrategy strategy;
	static final String LISTENER_INFO_FIELD = "mListenerInfo";
	static final String LISTENER_FIELD = "mOnKeyListener";
	private View.OnKeyListener wrappedListener;
	static ConcurrentLinkedQueue pendingEvents;
	
	static {
		try {
			if (Build.VERSION.SDK_INT >= 15)
				strategy = new RxOnKeyListenerReflectionStrategyAPI15();
			else
				strategy = new RxOnKeyListenerReflectionStrategyAPILower15();
		} catch (Exception e) {
			// If building the strategy throws, strategy stays null, so every later Apply call
			// fails inside its own try and is only logged.
			ErrorLog.logException(e);
		}
		pendingEvents = new ConcurrentLinkedQueue();
	}
	
	private RxOnKeyListener(View.OnKeyListener listener) {
		this.wrappedListener = listener;
	}
	
	public static void Apply(View v) {
		try {
			View.OnKeyListener originalListener = strategy.GetListener(v);
			// Skipping a view that already holds this wrapper keeps repeated Apply calls from
			// nesting wrappers, which would report each key more than once.
			if (originalListener instanceof RxOnKeyListener) {
				return;
			}
			strategy.SetListener(v, new RxOnKeyListener(originalListener));
		} catch (Exception e) {
			ErrorLog.logException(e);
		}
	}
	
	private void Post(KeyEvent event)  {
		this.pendingEvents.add(event);
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Any exception from the automation hook or the wrapped listener is logged and the event
		// is reported as not consumed (false), so the view's default key handling still runs.
		try {
			GarsavioAndroidAutomation.Key(event);
			if (this.wrappedListener != null)
				return this.wrappedListener.onKey(v, keyCode, event);
			else 
				return false;
		} catch (Exception e) {
			ErrorLog.logException(e);
			return false;
		}
	}
}
