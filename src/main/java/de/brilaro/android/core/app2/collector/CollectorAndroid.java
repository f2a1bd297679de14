package de.brilaro.android.core.app2.collector;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.PrintStream;

import std.services.services.ServiceCrashDataCollector;

/**
 * Writes the device, Android version, app version and memory state into a crash report.
 */
public class CollectorAndroid implements ServiceCrashDataCollector.DataCollector {

    private final Context mContext;

    public CollectorAndroid(Context context) {
        mContext = context;
    }

    @Override
    public void collect(ServiceCrashDataCollector.CollectorContext c) {
        c.write("android.txt", out -> {
            PrintStream p = new PrintStream(out, true);
            p.println("manufacturer: " + Build.MANUFACTURER);
            p.println("model: " + Build.MODEL);
            p.println("sdk: " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")");
            try {
                PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                p.println("app: " + info.packageName + " " + info.versionName + " (" + info.versionCode + ")");
            } catch (PackageManager.NameNotFoundException e) {
                p.println("app: " + mContext.getPackageName());
            }
            ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                p.println("memory available: " + mi.availMem + " of " + mi.totalMem + (mi.lowMemory ? " (low)" : ""));
            }
            p.flush();
        });
    }
}
