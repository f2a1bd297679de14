/*
 * Android module that assembles the analytics delegates and hands them to the rest of the app. The
 * constructor reads a tracking flag from a settings file. Module creation builds the delegate list
 * once, and fills it with delegates and starts it as a provided service only when tracking is on.
 * Toggling tracking later rebuilds or empties that same list. A static helper can ask a remote
 * forget-device endpoint to drop this device, identified by its Android ID and a MAC address, but
 * only when a static flag allows it.
 */
package de.brilaro.cewe.applib.core.modules;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.TextUtils;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.analytics.AnalyticsAdjust;
import de.brilaro.cewe.applib.core.analytics.AnalyticsDelegateList;
import de.brilaro.cewe.applib.core.analytics.AnalyticsLogger;
import de.brilaro.cewe.applib.core.analytics.AnalyticsOmniture;
import de.brilaro.cewe.applib.core.analytics.AnalyticsXTCI;
import de.brilaro.core.app.Build;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.concurrent.GCD;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.slf4j.LoggerFactory;

import std.services.Services;

@Deprecated
public class CWMAnalytics extends CWModule {

    public static final String ID = CWMAnalytics.class.getName();

    private static final boolean DEBUG = false;
    private AbsApplicationCewe mApp;
    private TypedMap mConfig;
    private Build mBuild;
    private AnalyticsDelegateList mAnalytics;

    /**
     * Read once in the constructor; the TRACKING_ENABLED entry is read with true as its fallback.
     */
    private boolean mEnabled;

    private ServiceCacheObserver mCacheObserver;

    /**
     * Gates removeAdjustFingerPrint: while it is false, that method returns false without any
     * network call.
     */
    protected static boolean ALLOW_DANGEROUS_ADJUST_FORGET_ME_FOREVER = false;

    public CWMAnalytics(ServiceCacheObserver cache, Build build, AbsApplicationCewe app, File file) {
        super(ID);
        mBuild = build;
        mApp = app;
        mEnabled = TypedMap.loadOrCreate(file).getEntry("TRACKING_ENABLED").getBoolean(true);
        mCacheObserver = cache;
    }

    @Override
    protected void cwModuleCreate(CWModuleManager cwModuleManager) throws CriticalModuleException {
        initIfNeeded();
    }

    @Override
    protected void cwModuleDestroy(CWModuleManager cwModuleManager) {

    }

    private synchronized void initIfNeeded() {
        // The list doubles as the done-marker, so every call after the first returns at once;
        // synchronized keeps concurrent first calls from building two lists.
        if (mAnalytics != null) return;
        AnalyticsOmniture.FilterRuleFile.initRules(mApp);
        mAnalytics = new AnalyticsDelegateList();
        // With tracking off, the list stays empty but non-null, so getAnalytics still returns an
        // object and no later call rebuilds it.
        if (mEnabled) {
            initAnalytics();
            Services.provide(mApp, mAnalytics).start();
        }
    }

    private void initAnalytics() {
        // Clearing first lets setTrackingEnabled call this again without duplicating delegates.
        mAnalytics.clear();

        mAnalytics.addAnalytics(new AnalyticsLogger());

        AnalyticsOmniture aop = new AnalyticsOmniture(mCacheObserver);
        mAnalytics.addAnalytics(aop);
        mAnalytics.addAnalytics(new AnalyticsAdjust());
        mAnalytics.addAnalytics(new AnalyticsXTCI());
        // Subclass delegates are added after the four built-in ones.
        for (AbsAnalyticsCewe aa : getAdditionalAnalytics()) {
            mAnalytics.addAnalytics(aa);
        }

        // The list receives onCreate only once it is complete.
        mAnalytics.onCreate(mApp);
    }


    /**
     * Override method to add additional analytics implementations.
     */
    protected List<AbsAnalyticsCewe> getAdditionalAnalytics() {
        return new ArrayList<>();
    }

    private boolean isEnabled(Build build) {
        return build.getTarget() != Build.Target.IDE;
    }

    @Override
    public int getPriority() {
        return 100;
    }

    public synchronized AbsAnalyticsCewe getAnalytics() {

        // Builds the list lazily if it is requested before module creation has run.
        if (mAnalytics == null) {
            initIfNeeded();
            return mAnalytics;
        }
        return mAnalytics;
    }

    public synchronized <E extends AbsAnalyticsCewe> E getAnalytics(Class<E> clz) {
        // Unlike the no-argument form, this does not build the list, so it returns null before
        // initialization.
        if (mAnalytics == null) return null;
        return mAnalytics.getAnalytics(clz);
    }

    @Override
    public void reset(CWModuleManager cwModuleManager) {

        super.reset(cwModuleManager);

        // The forget-device request comes before the delegates are reset, and it does nothing
        // unless the static flag is set.
        removeAdjustFingerPrint(mApp.getApplicationContext());
        mAnalytics.reset();
    }

    public void setTrackingEnabled(boolean enabled) {
        // Before initialization this does nothing; in either case the new state is not written to
        // the file the constructor read.
        if (mAnalytics != null) {
            if (enabled) {
                // Re-enabling refills the existing list but does not provide or start the service
                // again.
                initAnalytics();
                LoggerFactory.getLogger(getClass()).info("Tracking Enabled");
            } else {
                mAnalytics.clear();
                removeAdjustFingerPrint(mApp.getApplicationContext());
                LoggerFactory.getLogger(getClass()).info("Tracking Disabled");
            }
        }
    }

    public static boolean removeAdjustFingerPrint(final Context context) {
        if (!ALLOW_DANGEROUS_ADJUST_FORGET_ME_FOREVER) return false;
        try {
            // The request runs as a GCD task, and get() blocks the caller until it finishes, so
            // the returned boolean reflects the request's outcome.
            return GCD.submit("removeAdjustFingerprint", new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    String mac = getMacAddress(context);
                    // The app token from resources, the MAC address and the Android ID are
                    // appended to the query string.
                    final String urlStr = "https://gdpr.adjust.com/gdpr_forget_device?s2s=1&app_token=" + context.getString(R.string.adjust_app_token) + "&mac=" + mac + "&android_id=" + androidID;
                    URL url = new URL(urlStr);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    try {
                        // Only a successful read of the response yields true; on an IOException
                        // the error body is logged instead and the method returns false.
                        Object o = con.getContent();
                        LoggerFactory.getLogger(CWMAnalytics.class).info("successfully removed adjustfingerprint " + o.toString());
                        return true;
                    } catch (IOException _e) {

                        // The \A delimiter makes next() return the whole stream as one token, and
                        // an empty stream gives an empty string.
                        Scanner s = new Scanner(con.getErrorStream()).useDelimiter("\\A");
                        String errorResponse = s.hasNext() ? s.next() : "";
                        LoggerFactory.getLogger(CWMAnalytics.class).error("failed to remove adjustfingerprint " + errorResponse);
                    } finally {
                        // The connection is released whether the read succeeded or failed.
                        con.disconnect();
                    }
                    return false;
                }
            }).get();
        } catch (Exception e) {
            // Failures to submit, run or wait for the task, including interruption, are logged and
            // end in false.
            LoggerFactory.getLogger(CWMAnalytics.class).error("failed to remove adjustfingerprint", e);
        }
        return false;
    }

    protected static String getMacAddress(Context context) {
        String rawMacAddress = getRawMacAddress(context);
        // Locale.US keeps the uppercasing independent of the device language.
        String macAddress = sanitizeString(rawMacAddress.toUpperCase(Locale.US));

        return macAddress;
    }

    private static String getRawMacAddress(Context context) {
        // Interface files are tried first, wlan0 then eth0, before the Wi-Fi service; an empty
        // string means no source gave an address.
        String macAddress = loadAddress("wlan0");
        if (macAddress != null) {
            return macAddress;
        }

        macAddress = loadAddress("eth0");
        if (macAddress != null) {
            return macAddress;
        }

        try {
            WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            // Any exception from the Wi-Fi service lookup is swallowed, so the method falls
            // through to the empty string.
            macAddress = wifiInf.getMacAddress();

            if (macAddress != null) {
                return macAddress;
            }

        } catch (Exception ignored) {
        }

        return "";
    }

    private static String sanitizeString(String macAddress) {
        return sanitizeString(macAddress, "unknown");
    }

    private static String sanitizeString(String macAddress,
                                         String replacement) {
        // Whitespace, such as a trailing newline read from an interface file, is stripped. For
        // example, "aa:bb:cc:dd:ee:ff\n" after uppercasing and stripping gives
        // "AA:BB:CC:DD:EE:FF", while empty or all-whitespace input gives the replacement.
        macAddress = TextUtils.isEmpty(macAddress) ? replacement
                : macAddress;
        macAddress = macAddress.replaceAll("\\s", "");

        if (TextUtils.isEmpty(macAddress)) {
            return replacement;
        }

        return macAddress;
    }

    private static String loadAddress(String interfaceName) {
        try {
            // Reads the address file for the interface under /sys/class/net; a missing interface
            // raises an IOException, and the method yields null.
            String filePath = "/sys/class/net/" + interfaceName + "/address";
            StringBuilder fileData = new StringBuilder(1000);
            BufferedReader reader = new BufferedReader(new FileReader(filePath), 1024);
            char[] buf = new char[1024];
            int numRead = 0;
            // Reads the file in chunks of up to 1024 characters until end of stream, so content of
            // any length is kept.
            while ((numRead = reader.read(buf)) != -1) {
                String readData = String.valueOf(buf, 0, numRead);
                fileData.append(readData);
            }
            reader.close();
            return fileData.toString();
        } catch (IOException e) {
            return null;
        }
    }
}
