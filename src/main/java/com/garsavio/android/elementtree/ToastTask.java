/*
 * Runnable that shows a long-duration toast with the activity's application context; any exception
 * from creating or showing it is swallowed.
 */
package com.garsavio.android.elementtree;

import android.widget.Toast;

class ToastTask implements Runnable
{
    final ActivityElement owner;

    String message;
    
    public ToastTask(ActivityElement owner, String message)
    {
    	this.owner = owner;
    	this.message = message;
    }
    
    @Override
    public void run() 
    {
    	try
    	{
	    	Toast toast = Toast.makeText(this.owner.activity.getApplicationContext(), this.message, Toast.LENGTH_LONG);
	    	toast.show();
    	}
    	catch(Exception e)
    	{    		
    	}
    }
}
