/*
 * Reads and writes a view listener that is held one level down. View keeps a holder object in the
 * field named by viewFieldName, and that holder keeps the listener in listenerFieldName. Both
 * Field handles are looked up on first use, made accessible and cached; the second is taken from
 * the holder's runtime class. When the holder is still null, SetListener hands the work to the
 * subclass's SetConcreteListener.
 */
package com.garsavio.android.classextentions;

import android.view.View;

import com.garsavio.util.ErrorLog;

import java.lang.reflect.Field;

public abstract class RxReflectionStrategyAPI15 {
	Field viewField = null;
	Field listenerField = null;
	String listenerFieldName;
	String viewFieldName;
	
	public RxReflectionStrategyAPI15(String listenerFieldName, String body) {
		this.listenerFieldName = listenerFieldName;
		this.viewFieldName = body;
	}
	
	public Object GetListener(View view) {
		try {
			if (this.viewField == null) {
				this.viewField = View.class.getDeclaredField(this.viewFieldName);
				this.viewField.setAccessible(true);
			}
			// A null holder means there is no listener to read, so null is returned without
			// touching listenerField.
			Object listenerInfo = this.viewField.get(view);
			if (listenerInfo == null)
				return null;
			if (this.listenerField == null) {
				this.listenerField = listenerInfo.getClass().getDeclaredField(this.listenerFieldName);
				this.listenerField.setAccessible(true);
			}
			return this.listenerField.get(listenerInfo);
		} catch (Exception e) {
			// Reflection failures are logged and reported as null, exactly as if the view had no
			// listener.
			ErrorLog.logException(e);
			return null; 
		}
	}
	
	public void SetListener(View view, Object listener) {
		try {
			if (this.viewField == null) {
				this.viewField = View.class.getDeclaredField(this.viewFieldName);
				this.viewField.setAccessible(true);
			}
			Object listenerInfo = this.viewField.get(view);
			if (listenerInfo == null) {
				this.SetConcreteListener(view, listener);
				return;
			}
			if (this.listenerField == null) {
				this.listenerField = listenerInfo.getClass().getDeclaredField(this.listenerFieldName);
				this.listenerField.setAccessible(true);
			}
			this.listenerField.set(listenerInfo, listener);
		} catch (Exception e) {
			ErrorLog.logException(e);
		}
	}
	
	protected abstract void SetConcreteListener(View view, Object listener);
}
