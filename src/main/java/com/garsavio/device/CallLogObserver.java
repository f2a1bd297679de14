package com.garsavio.device;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

/**
 * Watches the call log. Subclasses react to changes by overriding notifyChanged.
 */
public class CallLogObserver extends ContentObserver {
	
	Context context;
	
	public CallLogObserver(Context context, Handler handler) {
		super(handler);
		this.context = context;
	}
	
	public boolean shouldNotify()
	{
		return false;	
	}
	
     /**
      * Calls the base onChange, logs the event, then runs the notifyChanged hook.
      */
     public void handleChange(boolean selfChange) {
        super.onChange(selfChange);
        
        System.out.println("PhoneService: StringsContentObserver.onChange( " + selfChange + ")");
        notifyChanged();
    }
    
    @Override
    public void onChange(boolean selfChange) {
        handleChange(selfChange);
    }
    
    /**
     * Hook called after a change; does nothing by default.
     */
    public void notifyChanged() {
    	
    }
}
