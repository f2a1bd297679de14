package com.garsavio.device.service.handler;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Ends the background processes of a package before it is reinstalled.
 */
class AppCloser
{
	private final Context context;

	AppCloser(Context context)
	{
		this.context = context;
	}

	void closeApp(String packageName)
	{
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		am.killBackgroundProcesses(packageName);
	}
}
