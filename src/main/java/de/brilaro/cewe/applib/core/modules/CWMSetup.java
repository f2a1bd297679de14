/*
 * Tracks whether the initial app setup has been completed and makes startup wait until it is.
 * CWCSetup views the shared configuration map, holding the setup and workspace-migration flags and
 * the device language, and takes the locale from the XTCI configuration. On creation a finished
 * setup only refreshes the language and schedules compaction. Otherwise the module registers with
 * Services and blocks until setupFinished is called. finishSetup writes keyaccount, country,
 * language, client version and the flag into the configuration, commits it and reports the partner
 * choice to analytics.
 */
package de.brilaro.cewe.applib.core.modules;

import android.app.Application;
import android.content.Context;

import de.brilaro.cewe.app.AbsCWConfigAbstraction;
import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.AppLibSpecificsFactory;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.scheduler.Scheduler;
import de.brilaro.cewe.applib.core.ui.task.UtilCountrySelection;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.i18n.CountryCode;

import java.io.IOException;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.services.ServiceContainer;
import std.services.Services;

//hat der user die app gestartet odder nicht
public class CWMSetup extends CWModule {

	public static final String ID = CWMSetup.class.getCanonicalName();

	/**
	 * Completed by setupFinished; cwModuleCreate blocks on it when setup is incomplete, and a new
	 * future is created on every creation.
	 */
	private SettableFuture<Void> mSetupComplete;
	private ServiceContainer.DeclaredModule mRef;
	private de.brilaro.cewe.app.modules.CWMConfiguration mConfigModule;
	private Application mApplication;
	/**
	 * Passed to the XTCI configuration as the multicustomer shipping group each time the module is
	 * created.
	 */
	private int mDefaultMCShippingGroup;

	public CWMSetup(Application app, int defaultMCShippingGroup, ModuleDependency... dependencies) {
		super(ID, dependencies);
		mApplication = app;
		mDefaultMCShippingGroup = defaultMCShippingGroup;
	}

	public static class CWCSetup extends AbsCWConfigAbstraction {

		/**
		 * These values are the keys stored in the configuration map, so changing one makes an
		 * already stored flag unreadable and it falls back to false.
		 */
		public static final String SETUP_COMPLETE_FLAG = "SETUP_COMPLETE_FLAG";
		public static final String WORKSPACE_MIGRATE_COMPLETE_FLAG = "WORKSPACE_MIGRATE_COMPLETE_FLAG_V2";
		private static final String DEVICE_LANGUAGE = "device_language";

		private CWCXTCIService delegate;

		public CWCSetup(TypedMap configuration) {
			super(configuration);
			// The delegate wraps the same TypedMap, so XTCI values it writes are visible here; the
			// device language is overwritten with the current default each time a CWCSetup is
			// built.
			this.delegate = new CWCXTCIService(configuration);
			getTypedMap().put(DEVICE_LANGUAGE, Locale.getDefault().getLanguage());
		}

		public Locale getLocale() {
			return delegate.getXTCIClientData().getLocale();
		}

		/**
		 * The locale's country code is looked up, for example "DE" gives the matching entry; an
		 * unknown or empty country returns null from getByCode and ends in a RuntimeException.
		 */
		public CountryCode getCountryCode() {
			Locale locale = getLocale();
			CountryCode cc = CountryCode.getByCode(locale.getCountry());
			if (cc != null) {
				return cc;
			}
			throw new RuntimeException("setup looks invalid, locale is " + locale);
		}

		public String getDeviceLanguage() {
			return getTypedMap().get(DEVICE_LANGUAGE);
		}

		/**
		 * If the setup has been completed, the value is true, otherwise false. A false return means, we need to complete the setup again.
		 */
		public boolean isSetupComplete() {
			// Returns false when the flag has never been stored.
			return getEntry(SETUP_COMPLETE_FLAG).getBoolean(false);
		}

		/**
		 * Sets the complete flag to signal that the setup has been completed.
		 */
		public void setSetupComplete(boolean setupFinished) {
			getEntry(SETUP_COMPLETE_FLAG).setBoolean(setupFinished);
		}

		public boolean isWorkspaceMigrateComplete() {
			return getEntry(WORKSPACE_MIGRATE_COMPLETE_FLAG).getBoolean(false);
		}

		public void setWorkspaceMigrateComplete(boolean workspaceMigrateFinished) {
			getEntry(WORKSPACE_MIGRATE_COMPLETE_FLAG).setBoolean(workspaceMigrateFinished);
		}

		@Override
		protected Field[] getDeclaredFields() {
			// Declares both flags as booleans with no default value; the device language entry is
			// not declared here.
			return new Field[]{
					new Field(SETUP_COMPLETE_FLAG, null, boolean.class,
							"determines if the app setup has been completed already."),
					new Field(WORKSPACE_MIGRATE_COMPLETE_FLAG, null, boolean.class,
							"determines if the app needs to check/perform a workspace migration from older versions."),
			};
		}

		@Override
		public String getAbstractionName() {
			return "setup";
		}

	}

	@Override
	protected void cwModuleCreate(CWModuleManager mgr) throws CriticalModuleException {
		mSetupComplete = SettableFuture.create();

		// mConfiguration and the CWCXTCIService below wrap the same configuration map, so both
		// read and write one shared store.
		mConfiguration = new CWCSetup(
				mgr.getModule(de.brilaro.cewe.app.modules.CWMConfiguration.class).getConfiguration());
		mConfigModule = mgr.getModule(de.brilaro.cewe.app.modules.CWMConfiguration.class);

		//find xtci service support
		de.brilaro.cewe.xtci.CWCXTCIService xtci = new de.brilaro.cewe.xtci.CWCXTCIService(mConfiguration.getTypedMap());
		xtci.setMulticustomerShippingGroup(mDefaultMCShippingGroup);

		// For a completed setup the XTCI language is refreshed from the active locale on every
		// start.
		if (mConfiguration.isSetupComplete()) {
			xtci.setLanguage(UtilCountrySelection.getActiveLocale(mApplication).getLanguage());
			mLogger.info("nothing to do, setup is complete");
			Scheduler.scheduleCompaction(mApplication);
		} else {
			// Registration happens before the wait, so the module can be found through Services
			// while creation is blocked.
			mRef = Services.provide((AbsApplicationCewe) mApplication, CWMSetup.this);
			mRef.start();

			try {
				mLogger.info("waiting for setupComplete notification");
				// Blocks this thread until setupFinished completes the future; an interruption or
				// other failure becomes CriticalModuleException, and compaction is then not
				// scheduled.
				mSetupComplete.get();
			} catch (Exception e) {
				throw new CriticalModuleException(e);
			}
			Scheduler.scheduleCompaction(mApplication);
		}
	}

	private CWCSetup mConfiguration;
	private Logger   mLogger = LoggerFactory.getLogger(getClass());

	/**
	 * Updates the xtci keyaccount info, sets the "setup complete" flag, commits the configuration and reports the partner selection.
	 *
	 * @throws IOException if committing the configuration fails.
	 */
	public static void finishSetup(Context context, CWModuleManager mgr, int keyaccount, CountryCode countryCode,
								   AbsAnalyticsCewe.PartnerSelectionType partnerSelectionType) throws IOException {
		// Both wrappers below share rawConfig, so the single commit persists every value written.
		// The commit runs before the analytics call, so an IOException means no event is reported.
		String lang = UtilCountrySelection.getActiveLocale(context).getLanguage();

		TypedMap rawConfig = mgr.getModule(de.brilaro.cewe.app.modules.CWMConfiguration.class).getConfiguration();

		CWCXTCIService setupCfg = new CWCXTCIService(
				rawConfig);

		setupCfg.setKeyaccount(keyaccount);
		setupCfg.setCountry(countryCode.getAlpha2());
		//set language to shown language
		setupCfg.setLanguage(lang);
		setupCfg.setClientVersion(AppLibSpecificsFactory.getAppSpecifics().getCEWEVersionName());

		CWCSetup setup = new CWCSetup(rawConfig);
		setup.setSetupComplete(true);

		mgr.getModule(de.brilaro.cewe.app.modules.CWMConfiguration.class).commit();


		mgr.getModule(CWMAnalytics.class).getAnalytics().eventPartnerSelection(keyaccount, partnerSelectionType);
	}

	public CWCSetup getConfiguration() {
		return mConfiguration;
	}

	/**
	 * Writes the configuration file.
	 */
	public void commit() throws IOException {
		// Uses the configuration module captured in cwModuleCreate, so it only works after
		// creation.
		mConfigModule.commit();
	}

	@Override
	protected void cwModuleDestroy(CWModuleManager mgr) {
		if (mRef != null) {
			mRef.remove();
		}
	}

	/**
	 * Completes the future, which releases a cwModuleCreate waiting for setup.
	 */
	public void setupFinished() {
		mSetupComplete.set(null);
	}
}
