/*
 * Reinstalls the current deployment. It first tries to close the app named by
 * ApkDeployment.getCurrent() through AppCloser, then installs that deployment. A failure to close
 * is logged and ignored, so the install still runs.
 */
package com.garsavio.device.service.handler;

import android.content.Context;

import com.garsavio.core.RpcMethod;
import com.garsavio.communication.ValidateableMethod;
import com.garsavio.device.ApkDeployment;
import com.garsavio.util.ErrorLog;

import java.util.ArrayList;

public class ReinstallAppMethod extends ValidateableMethod implements RpcMethod {

	Context context;
	
	public ReinstallAppMethod(Context context) {
		this.context = context;				
	}

	@Override
	public Object Call(ArrayList data) throws Exception {		

		try
		{
			String packageName = ApkDeployment.getCurrent().getDeploymentName();
			// A null deployment name means there is no app to close; the install below still runs.
			if(packageName != null)
			{
				AppCloser p = new AppCloser(context);
				p.closeApp(packageName);
			}
		}
		catch(Exception x)
		{
			// Any failure here, including one from getCurrent, is only logged at level 5.
			ErrorLog.log("Could not close app before reinstall.", 5);
		}

		// Install errors are logged and passed on, so the caller gets a fault instead of null.
		try
		{
			ApkDeployment.getCurrent().install();
			ErrorLog.log("Deployment finished.", 4);
		}
		catch(Exception err)
		{
			ErrorLog.log(err);
			throw err;
		}

		return null;
	}
}
