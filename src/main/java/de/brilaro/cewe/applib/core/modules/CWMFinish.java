/*
 * Finishes module startup by wiring the loaded configuration and resources into the running app.
 * During creation it customizes the resources factory, gets the XTCI service (building it if
 * needed) and starts terms loading on a forked thread. It then refreshes keyaccount name and logos
 * in the resource database and decodes the two partner logos. Next it rebuilds the SourceManager's
 * cloud, online-asset and resource sources from the article provider's service API resources. Only
 * after all that is the module registered with Services. reset and cwModuleDestroy remove that
 * registration, and the getters hand out the decoded logos.
 */
package de.brilaro.cewe.applib.core.modules;

import android.graphics.Bitmap;
import android.util.Log;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;

import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.IApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.dlc.DLCManagerFactory;
import de.brilaro.cewe.applib.core.sources.SourceAmazonCloudDrive;
import de.brilaro.cewe.applib.core.sources.SourceCWCloud;
import de.brilaro.cewe.applib.core.sources.SourceCWResources;
import de.brilaro.cewe.applib.core.sources.SourceDropbox;
import de.brilaro.cewe.applib.core.sources.SourceOnlineAssets;
import de.brilaro.cewe.applib.core.sources.SourcePicasa;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.info.TimedCacheTerms;
import de.brilaro.cewe.resources.ServiceProvider;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIClientData;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.internal.ReloadableResourcesCache;
import de.brilaro.cewe.xtci.model.ServiceApiResource;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.ds.cmp.DataSourceCeweMyPhotos;
import de.brilaro.ds.onlineassets.CWClient;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.LoggerFactory;

import std.Result;
import std.datasource.abstractions.dao.DTMimeType;
import std.services.ServiceContainer;
import std.services.Services;

/**
 * Just a proxy to bind the main components.
 */
public class CWMFinish extends CWModule {

    /**
     * Module identifier handed to CWModule; it is the fully qualified class name.
     */
    public static final String                                ID = CWMFinish.class.getCanonicalName();

    /**
     * Handle returned by Services.provide at the very end of cwModuleCreate; it stays null until
     * creation reaches that point, which is why reset checks it.
     */
    private ServiceContainer.DeclaredModule mRef;

    // TODO: find a way to get rid of AbsApplication* types
    protected IApplicationCewe mApp;
    /**
     * Decoded partner logos; each is null when decoding reports an error, and keeps its previous
     * value when decoding throws, so getter callers must handle null.
     */
    private Bitmap                                            mMenubarPartnerLogo;
    private Bitmap                                            mLandscapePartnerLogo;

    /**
     * mApp supplies the Android context for the sources and must be an AbsApplicationCewe, because
     * cwModuleCreate casts it for the Services registration.
     */
    public CWMFinish(IApplicationCewe app, ModuleDependency... dependencies) {
        super(ID, dependencies);
        mApp = app;
    }

    @Override
    protected void cwModuleCreate(CWModuleManager mgr) throws CriticalModuleException {
        // Only the locale of this client data is used, for customizing the resources factory
        // below.
        XTCIClientData xtciData = mgr.getModule(CWMXTCIService.class).getConfigurationAbstraction()
                .getXTCIClientData();

        final UIController pprController = UIController.getInstance(mApp.getApplicationContext());

        //TODO das ist alles sehr hart gecodet ... und sollte aktualisiert werden oder gar nicht vorkommen
        //und es muss auch eine Synchronisation mit dem Server geben, NICHT mit den XTCI Daten
        final de.brilaro.cewe.resources.module.CWMResources resourcesModule = mgr.getModule(de.brilaro.cewe.resources.module.CWMResources.class);
        // Customization runs before the factory's article provider, service provider and resources
        // are used further down, with the resource id resolved by getResId.
        resourcesModule.getFactory().customize("3.4.0", getResId(mgr),
                xtciData.getLocale());

        // If the XTCI module has not built its service yet, it is created here; the final copy
        // below is needed because the forked Runnable captures it.
        XTCIService fetchedXtci = mgr.getModule(CWMXTCIService.class).getXTCI();
        if (fetchedXtci == null) {
            // lazy build
            fetchedXtci = mgr.getModule(CWMXTCIService.class).createXTCI();
        }
        final XTCIService xtci = fetchedXtci;
        final ReloadableResourcesCache cache = mgr.getModule(CWMXTCIService.class)
                .getReloadableResourceCache();

        // Terms are loaded or fetched on a separate thread, so module creation carries on without
        // waiting for them.
        Forked.fork(new Runnable() {
            @Override
            public void run() {
                TimedCacheTerms.loadOrFetchTerms(pprController, xtci);
            }
        });

        // try-with-resources returns the pooled connection afterwards; SQL and XTCI failures are
        // only logged, so startup continues without the updated name or logos.
        try (final Connection databaseConnection = resourcesModule.getFactory().getConnectionPool().getConnection()) {
            resourcesModule.getFactory().getArticleProvider().updateKeyaccountLogos(resourcesModule.getFactory().getResources(),xtci,databaseConnection, cache);
            // update keyaccount text ressource
            resourcesModule.getFactory().getArticleProvider().updateName(databaseConnection, xtci);
        } catch (SQLException | XTCIServiceException | XTCIException e) {
            Log.e(this.getClass().getSimpleName(), "Could not update keyaccount name and/or logos");
        }

        try {
            // The logo is decoded unscaled; an error Result sets the field to null with a warning,
            // while an exception is logged and leaves the field as it was.
            Result<IBitmap, DecErr> menubarLogo = UtilBitmap.decodeBitmap(AndroidGraphics.getInstance(), resourcesModule.getFactory().getResources(),
                    resourcesModule.getFactory().getServiceProvider().getKeyaccountLogo(ServiceProvider.LogoType.Menubar), Scale.none());
            if (menubarLogo.isOk()) {
                mMenubarPartnerLogo = AndroidBitmap.createAndroidBitmap(menubarLogo.get()).unwrap();
            } else {
                mMenubarPartnerLogo = null;
                LoggerFactory.getLogger(getClass()).warn("failed to load menubar bitmap");
            }

        } catch (Exception e) {
            LoggerFactory.getLogger(getClass()).warn("failed to load menubar bitmap", e);
        }

        // Same decoding and failure handling as the menubar logo, for the landscape variant.
        try {
            Result<IBitmap, DecErr> landscapeLogo = UtilBitmap.decodeBitmap(AndroidGraphics.getInstance(), resourcesModule.getFactory().getResources(),
                    resourcesModule.getFactory().getServiceProvider().getKeyaccountLogo(ServiceProvider.LogoType.Landscape), Scale.none());
            if (landscapeLogo.isOk()) {
                mLandscapePartnerLogo = AndroidBitmap.createAndroidBitmap(landscapeLogo.get()).unwrap();
            } else {
                mLandscapePartnerLogo = null;
                LoggerFactory.getLogger(getClass()).warn("failed to load menubar bitmap");
            }

        } catch (Exception e) {
            LoggerFactory.getLogger(getClass()).warn("failed to load menubar bitmap", e);
        }

        //Update Source by Logins (Dropbox, Picasa, AmazonDrive,...)
        try {
            // The four cloud sources are removed first so that running this again replaces them
            // instead of adding a second copy.
            SourceManager.get().removeSourceBySourceId("SourceCWCloud");
            SourceManager.get().removeSourceBySourceId("SourceDropbox");
            SourceManager.get().removeSourceBySourceId("SourcePicasa");
            SourceManager.get().removeSourceBySourceId("SourceAmazonCloudDrive");

            // Each service API resource whose type matches one of the four checked values becomes
            // a source limited to image MIME types; other types are skipped, and an exception ends
            // the loop with only a log entry.
            for (ServiceApiResource i : resourcesModule.getFactory().getArticleProvider().getServiceApiResources()) {
                if (i.getServiceType().equals("myphotos")) {
                    SourceCWCloud sourceCWCloud = new SourceCWCloud(mApp.getApplicationContext(), i);
                    sourceCWCloud.setFilterMimeType(DTMimeType.MimeType.Filter.is(DTMimeType.MimeType.Image));
                    // The photos branch also sets a process-wide display name, taken from a string
                    // resource, for photos that have no date.
                    DataSourceCeweMyPhotos.setDisplayNameForOrphanedPhotos(mApp.getApplicationContext().getString(R.string.vfs_cmp_folder_photos_without_a_date));
                    SourceManager.get().addSource(sourceCWCloud);
                } else if (i.getServiceType().equals("dropbox")) {
                    SourceDropbox sourceDropBox = new SourceDropbox(mApp.getApplicationContext(), i);
                    sourceDropBox.setFilterMimeType(DTMimeType.MimeType.Filter.is(DTMimeType.MimeType.Image));
                    SourceManager.get().addSource(sourceDropBox);
                } else if (i.getServiceType().equals("picasa")) {
                    SourcePicasa sourcePicasa = new SourcePicasa(mApp.getApplicationContext(), i);
                    sourcePicasa.setFilterMimeType(DTMimeType.MimeType.Filter.is(DTMimeType.MimeType.Image));
                    SourceManager.get().addSource(sourcePicasa);
                } else if (i.getServiceType().equals("amazon")) {
                    SourceAmazonCloudDrive sourceAmazonCloudDrive = new SourceAmazonCloudDrive(mApp.getApplicationContext(), i, false);
                    sourceAmazonCloudDrive.setFilterMimeType(DTMimeType.MimeType.Filter.is(DTMimeType.MimeType.Image));
                    SourceManager.get().addSource(sourceAmazonCloudDrive);
                }
            }
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), String.valueOf(e.getMessage()), e);
        }

        //Add AssetManager
        SourceManager.get().removeSourceBySourceId("SourceOnlineAssets");
        // The online-assets source is replaced the same way, with its product type and category id
        // set to fixed values.
        CWClient client = DLCManagerFactory.createCWClient(pprController);
        SourceOnlineAssets onlineAssets = new SourceOnlineAssets(client);
        onlineAssets.setProductType("x");
        onlineAssets.setCategoryId("x");
        SourceManager.get().addSource(onlineAssets);

        // Add CWResources
        SourceCWResources sourceCWResources = new SourceCWResources(resourcesModule.getFactory());
        // The resources source is added without removing an earlier one first.
        SourceManager.get().addSource(sourceCWResources);


        // Elapsed time is divided by 1000, so a value of 2500 is logged as 2.5s.
        float elapsedSeconds = mApp.getElapsedTime() / 1000f;
        LoggerFactory.getLogger(getClass()).info("Good job, the CWModulmanager completed in {}s", elapsedSeconds);

        // Registration comes last, so the module is provided through Services only once all
        // sources are in place.
        mRef=Services.provide((AbsApplicationCewe) mApp,this);
        mRef.start();
    }

    /**
     * Removes the Services registration if creation got far enough to make one.
     */
    @Override
    public void reset(CWModuleManager mm) {
        super.reset(mm);
        if (mRef!=null) {
            mRef.remove();
        }
    }

    public Bitmap getMenubarPartnerLogo() {
        return mMenubarPartnerLogo;
    }

    public Bitmap getLandscapePartnerLogo() {
        return mLandscapePartnerLogo;
    }

    /**
     * Maps the customization id to a resource id: "multicustomer" becomes "mps" and any other id
     * passes through unchanged; comparing from the literal also keeps a null id from throwing
     * here.
     */
    private String getResId(CWModuleManager mgr) {
        String id = mgr.getModule(CWMCustomization.class).getCustomization().getId();
        if ("multicustomer".equals(id)) {
            // TODO ugly workaround for the multicustomer, use a fallback ressource explizitly
            return "mps";
        }
        return id;
    }

    /**
     * Removes the Services registration made at the end of cwModuleCreate.
     */
    @Override
    protected void cwModuleDestroy(CWModuleManager mgr) {
       mRef.remove();
    }

    /**
     * Always returns true.
     */
    @Deprecated
    private boolean isSPENKeyaccount(XTCIClientData xtciData) {
        return true;
    }


}
