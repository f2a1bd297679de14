/*
 * Builds the ordered list of modules that the inherited startup code runs, wiring each one to the
 * modules it needs through ModuleDependency IDs, and supplies build metadata from BuildConfig and
 * GlobalConfig to the base class. The service module in the list registers itself in the
 * application's service container on create and drops that registration on reset or destroy,
 * holding the handle in its own field. After the base start-up in onCreate, it registers
 * management-console hooks and design-test cheat codes.
 */
package de.brilaro.cewe.cewefotowelt;

import android.content.Context;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.applib.calendar.ui.task.assistent.UIS_AssistentStyleCAL;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.IApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCache;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.modules.CWMFinish;
import de.brilaro.cewe.applib.core.modules.CWMFonts;
import de.brilaro.cewe.applib.core.modules.CWMFulfillment;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.modules.ServiceCacheObserver;
import de.brilaro.cewe.cewefotowelt.modules.CWMWorkspace;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.DesignTests;
import de.brilaro.cewe.cewefotowelt.ui.task.util.UtilPhotobook;
import de.brilaro.cewe.resources.Version;
import de.brilaro.cewe.resources.module.CWMResourcesUpdateXTCIData;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.enums.ShippingGroup;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import std.services.ServiceContainer;
import std.services.Services;

public class ApplicationCeweFotowelt extends AbsApplicationCewe implements IApplicationCewe {


	@Override
	protected List<CWModule> configureCEWE(ServiceCacheObserver serviceCacheObserver) {
		File file = getConfigurationFile();
		List<CWModule> modules = new ArrayList<>();
		modules.add(new CWMAnalytics(serviceCacheObserver, GlobalConfig.BUILD, this, file));
		modules.add(new CWMConfiguration(this, file));
		modules.add(new CWMCache(serviceCacheObserver, new ModuleDependency(CWMConfiguration.ID)));
		// The resources module gets a ResourceDatabase describing the packaged database: zip name,
		// database name, MD5, size and compressed size, all taken from Version. Dependencies on it
		// use the fully qualified resources-package CWMResources.ID because the simple name
		// CWMResources is already imported from applib.
		modules.add(new CWMResources(this, new de.brilaro.cewe.resources.module.CWMResources.ResourceDatabase(Version.getZipFilename(),
				Version.getDatabaseFilename(), Version.getDatabaseMD5(), Version.getDatabaseSize(), Version
				.getDatabaseCompressedSize()), null));
		modules.add(new CWMCustomization(getApplicationContext(), new ModuleDependency(de.brilaro.cewe.resources.module.CWMResources.ID), new ModuleDependency(CWMAnalytics.ID
		)));
		modules.add(new CWMFonts(this, new ModuleDependency(de.brilaro.cewe.resources.module.CWMResources.ID)));
		modules.add(new CWMWorkspace(this, new ModuleDependency(de.brilaro.cewe.resources.module.CWMResources.ID), new ModuleDependency(CWMCustomization.ID)));
		modules.add(new CWMSetup(this, ShippingGroup.PHOTOBOOK.getId(), new ModuleDependency(CWMConfiguration.ID), new ModuleDependency(CWMCustomization.ID)));
		// Unlike the others, the cart module receives the workspace module's class and ID directly
		// rather than a ModuleDependency.
		modules.add(new CWMCart(CWMWorkspace.class, CWMWorkspace.ID));
		// The anonymous subclass ties a service-container registration of this module to the
		// module lifecycle; mService holds the handle returned by Services.provide, or null when
		// nothing is registered.
		modules.add(new CWMXTCIService(getReloadableResourceCache(), new ModuleDependency(CWMSetup.ID)) {
			ServiceContainer.DeclaredModule mService = null;

			@Override
			protected void cwModuleCreate(CWModuleManager cwModuleManager) {
				super.cwModuleCreate(cwModuleManager);
				// Any handle left from an earlier create is removed first, so creating twice
				// without a reset leaves one registration instead of two.
				if (mService != null) {
					mService.remove();
					mService = null;
				}
				mService = Services.provide(ApplicationCeweFotowelt.this, this);
				mService.start();
			}

			@Override
			public void reset(CWModuleManager manager) {
				// Reset and destroy both remove the registration and null the field, so the next
				// create starts from an empty handle.
				super.reset(manager);
				if (mService != null) {
					mService.remove();
					mService = null;
				}
			}

			@Override
			public void onModuleDestroy(CWModuleManager manager) {
				super.onModuleDestroy(manager);
				if (mService != null) {
					mService.remove();
					mService = null;
				}
			}
		});
		modules.add(new CWMResourcesUpdateXTCIData());
		modules.add(new CWMFulfillment(this));
		// CWMFinish declares dependencies on fonts, cart and fulfillment.
		modules.add(new CWMFinish(this, new ModuleDependency(CWMFonts.ID), new ModuleDependency(CWMCart.ID), new ModuleDependency(CWMFulfillment.ID)));
		return modules;
	}

	@Override
	protected JSONObject describeBuildConfig() {
		JSONObject object = new JSONObject();
		object.put("debug", BuildConfig.DEBUG);
		object.put("application_id", BuildConfig.APPLICATION_ID);
		object.put("build_type", BuildConfig.BUILD_TYPE);
		object.put("flavor", BuildConfig.FLAVOR);
		object.put("version_code", BuildConfig.VERSION_CODE);
		object.put("version_name", BuildConfig.VERSION_NAME);
		object.put("appstore", BuildConfig.APPSTORE);
		object.put("branch", BuildConfig.BRANCH);
		object.put("build_date", BuildConfig.BUILDDATE);
		object.put("build_repoid", BuildConfig.BUILDREPOID);
		object.put("host", BuildConfig.HOST);
		object.put("projects_folder", BuildConfig.PROJECTS_FOLDER);
		object.put("repoversion", BuildConfig.REPOREVISION);
		object.put("shortrepoversion", BuildConfig.SHORTREPOREVISION);
		return object;
	}

	@Override
	public int getAppNameResource() {
		return R.string.app_name;
	}


	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);

	}

	@Override
	public String getCEWEVersionName() {
		// GlobalConfig builds this string once and caches it: version name, build date, short
		// revision and "phone" or "tablet", joined with dashes.
		return GlobalConfig.getCEWE_VERSION_NAME();
	}

	@Override
	protected int getBlobStoreVersion() {
		return GlobalConfig.BLOB_STORE_VERSION;
	}

	@Override
	public String getBuildPackageName() {
		return BuildConfig.APPLICATION_ID;
	}

	@Override
	public String getBuildFlavor() {
		return BuildConfig.FLAVOR;
	}

	@Override
	public void onCreate() {
		// The base initialization runs first, so the console hooks and cheat codes are set up on a
		// fully started application.
		super.onCreate();

		UtilPhotobook.setupManagementConsole();
		UIS_AssistentStyleCAL.setupManagementConsole();

		DesignTests.initCheatCodes();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public String getBuildAppstore() {
		return BuildConfig.APPSTORE;
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}
}
