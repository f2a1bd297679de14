package de.brilaro.cewe.applib.core.modules;

import android.content.Context;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.core.app.ModuleDependency;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.LoggerFactory;

import std.services.ServiceContainer;
import std.services.ServiceContainerHolder;
import std.services.Services;

/**
 * The customization module: the "customization" section ({@link CWCCustomization}) of the app's configuration,
 * with the keyaccount group the app runs for. Exported into the application's service container once created.
 */
public class CWMCustomization extends CWModule {

    public static final String ID = CWMCustomization.class.getName();

    static final String GROUP_HARTLAUER = "hartlauer";
    static final String GROUP_KRUIDVAT = "kruidvat";
    static final String GROUP_PIXUM = "pixum";
    static final String GROUP_DM = "dm";
    static final String GROUP_FNAC = "fnac";
    static final String GROUP_LECLERC = "leclerc";
    static final String GROUP_SYSTEMEU = "systemeu";

    private final Context mContext;
    private CWCCustomization mConfiguration;
    private ServiceContainer.DeclaredModule mService;

    public CWMCustomization(Context context, ModuleDependency... dependencies) {
        super(ID, dependencies);
        mContext = context;
    }

    @Override
    protected void cwModuleCreate(CWModuleManager mgr) throws CriticalModuleException {
        de.brilaro.cewe.app.modules.CWMConfiguration config = mgr.getModule(de.brilaro.cewe.app.modules.CWMConfiguration.class);
        if (config == null) {
            throw new CriticalModuleException("the customization needs the configuration module");
        }
        CWCCustomization customization = new CWCCustomization(config.getConfiguration());
        if (customization.getKeyaccountGroup() == null) {
            customization.setKeyaccountGroupId(mContext.getString(R.string.customization_keyaccount_group));
        }
        mConfiguration = customization;
        Context app = mContext.getApplicationContext();
        if (mService == null && app instanceof ServiceContainerHolder) {
            mService = Services.provide((ServiceContainerHolder) app, this);
            mService.start();
        }
    }

    @Override
    protected void cwModuleDestroy(CWModuleManager mgr) {
        if (mService != null) {
            mService.remove();
            mService = null;
        }
    }

    /**
     * @return the customization section, null before the module is created
     */
    public CWCCustomization getConfiguration() {
        return mConfiguration;
    }

    public boolean isCustHartlauer() {
        return isGroup(GROUP_HARTLAUER);
    }

    public boolean isCustKruidvat() {
        return isGroup(GROUP_KRUIDVAT);
    }

    public boolean isCustPixum() {
        return isGroup(GROUP_PIXUM);
    }

    public boolean isCustDm() {
        return isGroup(GROUP_DM);
    }

    public boolean isCustFnac() {
        return isGroup(GROUP_FNAC);
    }

    public boolean isCustLeclerc() {
        return isGroup(GROUP_LECLERC);
    }

    public boolean isCustSystemeU() {
        return isGroup(GROUP_SYSTEMEU);
    }

    /**
     * @return what the app's build sets for its partner group, null before the module is created
     */
    public Customization getCustomization() {
        if (mConfiguration == null) {
            return null;
        }
        String countries = mContext.getString(R.string.customization_deactivated_countries);
        List<String> deactivated = new ArrayList<>();
        for (String c : countries.split(",")) {
            if (!c.trim().isEmpty()) {
                deactivated.add(c.trim().toUpperCase(Locale.ROOT));
            }
        }
        String articles = mContext.getString(R.string.customization_default_deactivated_articles);
        return new Customization(mConfiguration.getKeyaccountGroup(), deactivated, articles.isEmpty() ? null : articles);
    }

    /**
     * The partner group of the app and what it leaves out.
     */
    public static class Customization {
        private final String       mId;
        private final List<String> mDeactivatedCountries;
        private final String       mDefaultDeactivatedArticles;

        public Customization(String id, List<String> deactivatedCountries, String defaultDeactivatedArticles) {
            mId = id;
            mDeactivatedCountries = deactivatedCountries;
            mDefaultDeactivatedArticles = defaultDeactivatedArticles;
        }

        /** @return the keyaccount group id */
        public String getId() {
            return mId;
        }

        /** @return the countries (ISO codes) whose partners are not offered */
        public List<String> getDeactivatedCountries() {
            return mDeactivatedCountries;
        }

        /** @return the article ids blocked by default (comma separated), null for none */
        public String getDefaultDeactivatedArticles() {
            return mDefaultDeactivatedArticles;
        }
    }

    /**
     * Forgets the stored campaign reference (CREF) and where it came from, and writes the configuration.
     */
    public void killallCREFs(CWModuleManager mgr) {
        if (mConfiguration == null) {
            return;
        }
        mConfiguration.setCREF(null);
        mConfiguration.setCREFType(null);
        try {
            mgr.getModule(de.brilaro.cewe.app.modules.CWMConfiguration.class).commit();
        } catch (IOException e) {
            LoggerFactory.getLogger(getClass()).warn("cannot write the configuration", e);
        }
    }

    /**
     * The overriding keyaccount group counts before the stored one.
     */
    private boolean isGroup(String group) {
        if (mConfiguration == null) {
            return false;
        }
        String id = mConfiguration.getOverrideKeyaccountGroupId();
        if (id == null) {
            id = mConfiguration.getKeyaccountGroup();
        }
        return group.equalsIgnoreCase(id);
    }
}
