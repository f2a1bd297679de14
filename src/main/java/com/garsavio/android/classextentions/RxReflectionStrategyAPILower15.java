/*
 * Reads and writes a listener stored directly in a View field whose name is given at construction.
 * The Field handle is looked up on first use, made accessible and cached. Any reflection failure
 * is logged; GetListener then returns null and SetListener leaves the view unchanged.
 */
package com.garsavio.android.classextentions;

import android.view.View;

import com.garsavio.util.ErrorLog;

import java.lang.reflect.Field;

public abstract class RxReflectionStrategyAPILower15 {
	Field spareField = null;
	Field listenerField = null;
	String listenerFieldName;
	
	public RxReflectionStrategyAPILower15(String listenerFieldName) {
		this.listenerFieldName = listenerFieldName;
	}
	
	public Object GetListener(View view) {
		try {
			if (this.listenerField == null) {
				this.listenerField = View.class.getDeclaredField(this.listenerFieldName);
				this.listenerField.setAccessible(true);
			}
			return this.listenerField.get(view);
		} catch (Exception e) {
			ErrorLog.logException(e);
			return null;  
			
		}
	}
	
	public void SetListener(View view, Object listener) {
		try {
			if (this.listenerField == null) {
				this.listenerField = View.class.getDeclaredField(this.listenerFieldName);
				this.listenerField.setAccessible(true);
			}
			this.listenerField.set(view, listener);
		} catch (Exception e) {
			ErrorLog.logException(e);
		}
	}
}
