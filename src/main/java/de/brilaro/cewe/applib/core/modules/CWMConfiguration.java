package de.brilaro.cewe.applib.core.modules;

import android.content.Context;
import android.os.Environment;

import de.brilaro.cewe.app.AbsCWConfigAbstraction;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.applib.core.AppLibSpecificsFactory;
import de.brilaro.cewe.cmp.Service;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.collections.TypedMap;

import java.io.File;

import std.services.ServiceContainer;
import std.services.ServiceContainerHolder;
import std.services.Services;

/**
 * The app's configuration module: the configuration file of {@link de.brilaro.cewe.app.modules.CWMConfiguration},
 * exported into the application's service container once created (the activity waits for it there).
 */
public class CWMConfiguration extends de.brilaro.cewe.app.modules.CWMConfiguration {

    private final Context mContext;
    private ServiceContainer.DeclaredModule mService;

    public CWMConfiguration(Context context, File file, ModuleDependency... dependencies) {
        super(file, dependencies);
        mContext = context;
    }

    @Override
    protected void cwModuleCreate(CWModuleManager mgr) throws CriticalModuleException {
        super.cwModuleCreate(mgr);
        // the app's identity at the ordering server until the configuration names another
        TypedMap map = getConfiguration();
        if (map.get(CWCXTCIService.XTCI_CLIENT_ID) == null) {
            map.put(CWCXTCIService.XTCI_CLIENT_ID, String.valueOf(mContext.getResources().getInteger(R.integer.xtci_client_id)));
        }
        if (map.get(CWCXTCIService.XTCI_CLIENT_NAME) == null) {
            map.put(CWCXTCIService.XTCI_CLIENT_NAME, mContext.getString(R.string.xtci_client_name));
        }
        Context app = mContext.getApplicationContext();
        if (mService == null && app instanceof ServiceContainerHolder) {
            mService = Services.provide((ServiceContainerHolder) app, this);
            mService.start();
        }
    }

    @Override
    protected void cwModuleDestroy(CWModuleManager mgr) {
        super.cwModuleDestroy(mgr);
        if (mService != null) {
            mService.remove();
            mService = null;
        }
    }

    /**
     * @return the app's own settings in the configuration file
     */
    public CWCConfigPhotoworld getPhotoworldConfiguration() {
        return new CWCConfigPhotoworld(getConfiguration(), mContext);
    }

    /**
     * The app's settings: folders, development mode, servers (the online-assets server, the cloud's
     * discovery address and Dropbox's servers; unset means the defaults), and switches.
     */
    public static class CWCConfigPhotoworld extends AbsCWConfigAbstraction {
        public static final String PROJECT_FOLDER      = "PROJECT_FOLDER";
        public static final String CACHE_DIR           = "CACHE_DIR";
        public static final String DEVELOPMENT_MODE    = "DEVELOPMENT_MODE";
        public static final String DLP_SERVER          = "DLP_SERVER";
        public static final String CWCLOUD_URL         = "CWCLOUD_URL";
        public static final String DROPBOX_URL         = "DROPBOX_URL";
        public static final String REAL_WIDESCREEN     = "REAL_WIDESCREEN";
        public static final String ALWAYS_KEEP_VOUCHER = "ALWAYS_KEEP_VOUCHER";
        public static final String SPEN_JUST_SCREEN_RES = "SPEN_JUST_SCREEN_RES";

        private final Context mContext;

        public CWCConfigPhotoworld(TypedMap typedMap, Context context) {
            super(typedMap);
            mContext = context;
        }

        @Override
        public String getAbstractionName() {
            return "photoworld";
        }

        public File getProjectFolder() {
            String f = getTypedMap().get(PROJECT_FOLDER);
            return f != null ? new File(f) : new File(Environment.getExternalStorageDirectory(), AppLibSpecificsFactory.getAppSpecifics().getProjectsFolder());
        }

        public File getCacheDir() {
            String f = getTypedMap().get(CACHE_DIR);
            File dir = f != null ? new File(f) : new File(mContext.getCacheDir(), "photoworld");
            dir.mkdirs();
            return dir;
        }

        public boolean isDevelopmentMode() {
            return getEntry(DEVELOPMENT_MODE).getBoolean(false);
        }

        public void setDevelopmentMode(boolean developmentMode) {
            getEntry(DEVELOPMENT_MODE).setBoolean(developmentMode);
        }

        /**
         * @return the online-assets (DLP) server, null for the client's default
         */
        public String getDlpServer() {
            return getTypedMap().get(DLP_SERVER);
        }

        public void setDlpServer(String server) {
            if (server == null) {
                getTypedMap().remove(DLP_SERVER);
            } else {
                getTypedMap().put(DLP_SERVER, server);
            }
        }

        /**
         * @return the discovery address of the cloud
         */
        public String getCWCloudUrl() {
            String url = getTypedMap().get(CWCLOUD_URL);
            return url != null ? url : Service.DEFAULT_DISCOVERY_URL;
        }

        /**
         * @return the base address of the Dropbox servers (the API below "2/", the sign-in below "oauth2/"), null
         * for Dropbox's own hosts
         */
        public String getDropboxUrl() {
            return getTypedMap().get(DROPBOX_URL);
        }

        public boolean isRealWideScreenEnabled() {
            return getEntry(REAL_WIDESCREEN).getBoolean(false);
        }

        public void setRealWideScreenEnabled(boolean enabled) {
            getEntry(REAL_WIDESCREEN).setBoolean(enabled);
        }

        public boolean isAlwaysKeepVoucher() {
            return getEntry(ALWAYS_KEEP_VOUCHER).getBoolean(false);
        }

        public void setAlwaysKeepVoucher(boolean keep) {
            getEntry(ALWAYS_KEEP_VOUCHER).setBoolean(keep);
        }

        /**
         * @return whether pen drawings are kept in screen resolution only (smaller projects)
         */
        public boolean isSPENJustScreenResolution() {
            return getEntry(SPEN_JUST_SCREEN_RES).getBoolean(false);
        }

        public void setSPENJustScreenResolution(boolean justScreen) {
            getEntry(SPEN_JUST_SCREEN_RES).setBoolean(justScreen);
        }
    }
}
