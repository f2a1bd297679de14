/*
 * Lists installed packages as AppInfo records and gives each app that carries a version marker a
 * network port. For each package, listPackages reads the label, versions and icon. It takes
 * rxVersion from application meta-data or, failing that, from a marker inside the version name,
 * and can drop packages that have neither. Ports come from PortAssignment, whose map lasts between
 * scans. A change in its size during a scan posts a registered-apps event.
 */
package com.garsavio.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.garsavio.device.service.EventList;
import com.garsavio.device.service.event.RegisteredAppsChangedEvent;
import com.garsavio.util.ErrorLog;

import java.util.ArrayList;
import java.util.List;

public class PackageScanner
{
	/**
	 * Returns the text between the marker and the next closing parenthesis: "1.2
	 * (RxInstrumented$3.4)" yields "3.4". A null name or a missing parenthesis throws inside the
	 * try and gives null.
	 */
	private static String extractInstrumentedName(String versionName)
    {
        try
        {
            int i = versionName.indexOf("RxInstrumented$");
            if (i < 0)
            	return null;

            i += "RxInstrumented$".length();
            return versionName.substring(i, versionName.indexOf(")", i));
        }
        catch (Exception ignored)
        {
        }
        
        return null;
    }

    /**
     * Returns an empty string instead of null
     */
	private static String nullToEmpty(String val)
	{
		if (val == null)
			return "";

		return val;
	}

	/**
	 * Reads one application meta-data value as a string; an absent key, missing meta-data or a
	 * lookup failure all give null.
	 */
	private static String readMetaData(Context context, PackageInfo pi, String name)
	{
		try
		{
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(pi.packageName, PackageManager.GET_META_DATA);
			if (ai.metaData != null && ai.metaData.containsKey(name))
				return ai.metaData.get(name).toString();
		}
		catch (Exception ignored)
		{
		}
		return null;
	}

	/**
	 * Get the installed packages with versions.
	 * 
	 * @param includeSystemApps
	 * Whether to include system apps.
	 * 
	 * @param requireRxVersion
	 * Whether to include only apps, which are instrumented or have the
	 * RxVersion meta data.
	 * 
	 * @return List of the apps (only instrumented/meta data apps with requireRxVersion).
	 */
	public static ArrayList listPackages(Context context, boolean includeSystemApps, boolean requireRxVersion)
	{
		ArrayList<AppInfo> applications = new ArrayList<AppInfo>();

		List<PackageInfo> packlist = context.getPackageManager().getInstalledPackages(0);
		
		// Snapshot of the assignment count; comparing it after the loop shows whether this scan
		// handed out a new port.
		int buffPorts = PortAssignment.getAssignedCount();
		
		for (int i = 0; i < packlist.size(); i++)
		{
			PackageInfo pi = packlist.get(i);

			// check whether we want system applications which have
			// FLAG_SYSTEM=1
			if (includeSystemApps || (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
			try
			{
				AppInfo appinfo = new AppInfo();

				appinfo.label = nullToEmpty(pi.applicationInfo.loadLabel(context.getPackageManager()).toString());
				appinfo.packageName = nullToEmpty(pi.packageName);
				appinfo.versionName = nullToEmpty(pi.versionName);
				appinfo.rxLibVersion = readMetaData(context, pi, "RxLibVersion");
				appinfo.versionCode = pi.versionCode;
				appinfo.icon = pi.applicationInfo.loadIcon(context.getPackageManager());
				appinfo.rxVersion = readMetaData(context, pi, "RxVersion");
				
				if (appinfo.rxVersion == null)
				{
                    appinfo.rxVersion = extractInstrumentedName(pi.versionName);
                }
				
				if (requireRxVersion && appinfo.rxVersion == null)
					continue;
				
				// Apps without rxVersion keep port -1 and a null rxLibVersion, since readMetaData
				// replaced the default empty string.
				if (appinfo.rxVersion != null)
				{
					// A package already known gets its cached port again; if no port is free, the
					// exception skips this app through the catch below.
					appinfo.port = PortAssignment.assignPort(appinfo.packageName);
					
					if (appinfo.rxLibVersion == null)
						appinfo.rxLibVersion = "";
				}
				
				applications.add(appinfo);
			}
			catch (Exception ex)
			{
				ErrorLog.logException(ex);
			}
		}

		if(buffPorts != PortAssignment.getAssignedCount())
		{
			EventList.getInstance().enqueue(new RegisteredAppsChangedEvent());
		}
		
		return applications;
	}
}
