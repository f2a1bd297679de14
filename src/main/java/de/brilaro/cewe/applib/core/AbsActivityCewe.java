package de.brilaro.cewe.applib.core;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.app2.service.ServiceAndroidCrashUI;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import std.Err;
import std.Result;
import std.services.services.ServiceCrashDataCollector;

/**
 * The app's activity: it installs the app's {@link ProjectSpecifics}, knows the orientation it is locked to and
 * (for the developer console) can show resource names in place of the texts.
 */
public abstract class AbsActivityCewe<App extends AbsApplicationCewe> extends WDYActivity<App> implements IActivityCewe {

    /** The orientation the activity is fixed to in the manifest, if any. */
    public enum LOCKED_ORIENTATION {
        NONE, PORTRAIT, LANDSCAPE
    }

    /**
     * Keeps crash reports on the device: nothing is sent, each incident is logged under the app's report tag.
     */
    public static class LegacyCrashSubmissionEngine implements ServiceAndroidCrashUI.SubmissionEngine {
        private static final Logger LOG = LoggerFactory.getLogger(LegacyCrashSubmissionEngine.class);
        private final Activity mActivity;
        private final String   mTag;

        public LegacyCrashSubmissionEngine(Activity activity, String tag) {
            mActivity = activity;
            mTag = tag;
        }

        @Override
        public Result<ServiceAndroidCrashUI.Submission, Err<?>> submit(ServiceCrashDataCollector.CrashIncident incident) {
            LOG.warn("crash report {} of {} kept on the device: {}", incident.getId(), mActivity.getPackageName(), incident);
            return Result.ok(new ServiceAndroidCrashUI.Submission(mTag + "-" + incident.getId()));
        }
    }

    private boolean   mWrapResources;
    private Resources mWrapped;

    /**
     * Declares the activity's services; the app's activity declares its own first and then calls this.
     */
    protected void initModules() {
        ProjectSpecifics.setInstance(getProjectSpecifics());
    }

    /**
     * @return the app's screen selection by product
     */
    protected abstract ProjectSpecifics.IProjectSpecifics getProjectSpecifics();

    @Override
    public App getWDYApplication() {
        return super.getWDYApplication();
    }

    /**
     * @return the orientation the manifest fixes for this activity
     */
    public LOCKED_ORIENTATION getLockedOrientation() {
        int o;
        try {
            o = getPackageManager().getActivityInfo(getComponentName(), 0).screenOrientation;
        } catch (PackageManager.NameNotFoundException e) {
            return LOCKED_ORIENTATION.NONE;
        }
        switch (o) {
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
                return LOCKED_ORIENTATION.PORTRAIT;
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
                return LOCKED_ORIENTATION.LANDSCAPE;
            default:
                return LOCKED_ORIENTATION.NONE;
        }
    }

    /**
     * Switches between the texts and their resource names (developer console).
     */
    public void toggleWrapResources() {
        mWrapResources = !mWrapResources;
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        if (!mWrapResources) {
            return res;
        }
        if (mWrapped == null) {
            mWrapped = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                @Override
                public CharSequence getText(int id) throws NotFoundException {
                    return getResourceEntryName(id);
                }

                @Override
                public String getString(int id) throws NotFoundException {
                    return getResourceEntryName(id);
                }

                @Override
                public String getString(int id, Object... formatArgs) throws NotFoundException {
                    return getResourceEntryName(id);
                }
            };
        }
        return mWrapped;
    }
}
