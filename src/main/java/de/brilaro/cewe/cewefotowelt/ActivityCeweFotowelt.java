/*
 * Main Android activity that sets up the app's service container and then drives startup through
 * run-once callbacks, each firing when its named exports reach Running. initModules registers the
 * APK's resources as a data source and declares modules that export the crash UI, intent manager,
 * permissions, URI parser, UIController and start-screen categories. initEventHandler then chains
 * the startup steps: wait screen, workspace-migration check, DLC manager and prefetch, resource
 * cleanup on a forked thread, then resource compaction, and finally routing to the deep-link,
 * development or start screen. The launch intent is held in mOriginalStartIntent until that last
 * step, because onPause clears the activity's intent.
 */
package de.brilaro.cewe.cewefotowelt;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;

import com.garsavio.android.GarsavioAndroidAutomation;
import com.brilaro.datasource.androidresource.DataSourceAndroidRes;

import de.brilaro.android.core.app2.service.ServiceActivityEvents;
import de.brilaro.android.core.app2.service.ServiceAndroidCrashUI;
import de.brilaro.android.core.app2.service.ServiceIntentManager;
import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.IActivityCewe;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.analytics.AnalyticsOmniture;
import de.brilaro.cewe.applib.core.dlc.DLCManagerFactory;
import de.brilaro.cewe.applib.core.modules.CWMCache;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.modules.CWMFinish;
import de.brilaro.cewe.applib.core.modules.CWMFonts;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.modules.CeweUriParser;
import de.brilaro.cewe.applib.core.modules.ResourcesWizCompacter;
import de.brilaro.cewe.applib.core.ui.dialog.CEWEErrorDialogBuilder;
import de.brilaro.cewe.applib.core.ui.dialog.CEWEMessageDialogBuilder;
import de.brilaro.cewe.applib.core.ui.dialog.CEWEProgressDialogBuilder;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.UtilCountrySelection;
import de.brilaro.cewe.applib.core.ui.task.appsetup.SetupProgress;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UIS_CompactResources;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UIS_PartnerChoose;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UIS_Wait;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UIS_WorkspaceMigrate;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ViewManagementConsole;
import de.brilaro.cewe.applib.core.ui.task.fulfillment.UnconfirmedOrdersToken;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.utils.PerfCtr;
import de.brilaro.cewe.applib.postcard.ui.task.style.UIS_Style;
import de.brilaro.cewe.cewefotowelt.modules.CWMWorkspace;
import de.brilaro.cewe.cewefotowelt.modules.CeweUriParserFotowelt;
import de.brilaro.cewe.cewefotowelt.service.ServicePrefetchDLC;
import de.brilaro.cewe.cewefotowelt.service.ServiceStartScreenCategories;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.ProjectSpecificsFotowelt;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.resources.designstyle.V2.model.OrientationEnum;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.module.CWMResourcesUpdateXTCIData;
import de.brilaro.cewe.resources.provider.keyaccountgroupprovider.KeyaccountGroupProvider;
import de.brilaro.cewe.wdyppm.v1.DTDependencies;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.core.concurrent.Forked;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.slf4j.LoggerFactory;

import std.Lang;
import std.None;
import std.Procedure;
import std.RefObject;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.ds.DSQuery;
import std.services.ServiceContainer;
import std.services.ServiceDSL;
import std.services.Services;
import std.services.services.ServiceCrashDataCollector;

public class ActivityCeweFotowelt extends AbsActivityCewe<ApplicationCeweFotowelt> implements IActivityCewe {

	/**
	 * Registers the postcard style renderer and the app's message, error and progress dialog
	 * builder classes on shared singletons, so they are in place before any module builds a
	 * dialog.
	 */
	public ActivityCeweFotowelt() {
		ViewManagementConsole.sRenderPostcardStyles = UIS_Style::renderAllStyleTemplates;
		DialogBuilderFactory.getInstance().setDialogBuilderMessage(CEWEMessageDialogBuilder.class);
		DialogBuilderFactory.getInstance().setDialogBuilderError(CEWEErrorDialogBuilder.class);
		DialogBuilderFactory.getInstance().setDialogBuilderProgress(CEWEProgressDialogBuilder.class);
	}

	// used for pending intents
	Intent mStartActivity;
	/**
	 * Relaunch intent fired by restartApp through AlarmManager; it is rebuilt in every onCreate,
	 * so restartApp depends on onCreate having run.
	 */
	PendingIntent mPendingIntent;

	/**
	 * Held in a RefObject so the background startup task can read and clear it after onPause has
	 * set the activity's own intent to null.
	 */
	RefObject<Intent> mOriginalStartIntent;

	/**
	 * Request code of mPendingIntent; with FLAG_CANCEL_CURRENT each onCreate cancels the earlier
	 * pending intent under this code and replaces it.
	 */
	int mPendingIntentId = 16064208;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Captured before onPause can call setIntent(null); the final startup task puts it back so
		// the URI parser still sees a deep link that launched the app.
		mOriginalStartIntent = new RefObject<>(getIntent());

		// manage pending intents
		{
			// These are built on every create, including recreation from saved state.
			mStartActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());

			// The intent is fired later from an alarm, outside any activity, so it needs
			// FLAG_ACTIVITY_NEW_TASK to start a task.
			mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mPendingIntent = PendingIntent.getActivity(getApplicationContext(), mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
		}

		// Set before initModules so the data directory is in place before any module is declared
		// or started.
		UnconfirmedOrdersToken.setDataDirectory(this.getFilesDir());

		initModules();

		// TaskDescription exists only from API 21, so older devices keep the default recents
		// entry.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) // Android
		// 5
		// -> set recent app icon
		{
			TypedValue typedValue = new TypedValue();
			Resources.Theme theme = getTheme();
			// Passing true follows attribute references, so typedValue.data ends up holding the
			// resolved ARGB color of colorPrimary, used as the recents-bar color.
			theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
			final int color = typedValue.data;
			Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_fotowelt);

			ActivityManager.TaskDescription description = new ActivityManager.TaskDescription(getApplicationName(this), icon, color);
			setTaskDescription(description);
		}
	}

	/**
	 * Uses the label string resource when labelRes is non-zero; a value of 0 means the label was
	 * given as a literal, which is then read from nonLocalizedLabel.
	 */
	private String getApplicationName(Context context) {
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		int stringId = applicationInfo.labelRes;
		return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
	}

	/**
	 * Declaration order matters: the resource data source, crash UI, intent, permission,
	 * URI-parser and UIController modules are declared before super.initModules, the categories
	 * module after it, and the event handlers last so they can wait on exports that are already
	 * declared.
	 */
	@Override
	protected void initModules() {
		// Runs once the DataSourcePool export is Running, then adds a data source over the app's
		// drawables and raw resources to the shared pool and gives the same source to
		// ArtworkDrawer.
		Services.runOnce(this, ServiceDSL.ifExport(DataSourcePool.class, ServiceContainer.ServiceStatus.Running), () -> {
			DataSourceAndroidRes resProvider = new DataSourceAndroidRes(getApplicationContext(), 2475L, "2475", R.drawable.class, R.raw.class);
			SourceManager.getDSP().add(resProvider);

			// let artworks be drawn from the app resources
			ArtworkDrawer.setAppResources(resProvider);
		});


		// The export lambda reads the activity, executor and crash data collector through the
		// require fields and wraps a legacy submission engine into the crash UI service.
		getServiceContainer().declare(new ServiceDSL.Module() {
			ServiceDSL.require<Activity> activity;
			ServiceDSL.require<ServiceCrashDataCollector> crashDataCollector;
			ServiceDSL.require<Executor> executor;
			ServiceDSL.require<UIProperties> uiProperties;

			ServiceDSL.export<ServiceAndroidCrashUI> crashUI = () -> {
				LegacyCrashSubmissionEngine engine = new LegacyCrashSubmissionEngine(activity.require(), "CFWA");
				return new ServiceAndroidCrashUI(activity.require(), executor.require(), engine, crashDataCollector.require());
			};
		});
		Services.crashWhenModuleFailing(this);
		getServiceContainer().declare(new ServiceDSL.Module() {
			ServiceDSL.require<ServiceActivityEvents<ActivityCeweFotowelt>> events;

			ServiceDSL.export<ServiceIntentManager> intentManager = () -> new ServiceIntentManager(events.require());

			// The permissions service is built on the same activity events as the intent manager
			// and shows a dialog whenever a permission request fails.
			ServiceDSL.export<ServicePermissions> permissions = () -> {
				ServicePermissions<ActivityCeweFotowelt> permissions = new ServicePermissions<>(events.require());
				permissions.setShowDialogOnFails(true);
				return permissions;
			};

		});
		getServiceContainer().declare(new ServiceDSL.Module() {
			ServiceDSL.require<ServiceActivityEvents<AbsActivityCewe>> events;

			ServiceDSL.export<CeweUriParser> parser = () -> new CeweUriParserFotowelt(events.require());
		});
		getServiceContainer().declare(new ServiceDSL.Module() {
			ServiceDSL.require<ServiceActivityEvents<ActivityCeweFotowelt>> ac;
			ServiceDSL.require<UIProperties> uiProperties;
			ServiceDSL.require<ServicePermissions<ActivityCeweFotowelt>> sp;
			Executor looper = Exec.inMain();

			// The controller is created only after the crash UI and the data source pool exports
			// exist, so errors during its setup can already be reported.
			@ServiceDSL.After({ServiceAndroidCrashUI.class, DataSourcePool.class})
			ServiceDSL.export<UIController> create = () -> {
				// Controller and future manager reference each other, so the manager is built
				// first, handed to the controller and then given the controller back through
				// setUIController.
				final DefaultFutureManager<UIController> futureManager = new DefaultFutureManager<>();
				final UIController controller = new UIController(ac.require(), futureManager, sp.require());
				futureManager.setUIController(controller);
				// Every error reaching the controller is shown as an exception dialog, and the
				// handler returns true for all of them.
				controller.setErrorHandler((Throwable e) -> {
					DefaultFutureManager.showExceptionDialog(controller, e, null, null, null);
					return true;
				});
				return controller;
			};
		});

		// we want the services go first in here
		super.initModules();

		// the categories are initialized once the XTCI data update is done
		getServiceContainer().declare(new ServiceDSL.Module() {
			ServiceDSL.require<ServiceActivityEvents<ActivityCeweFotowelt>> events;
			ServiceDSL.require<UIController> uiControllerrequire;

			// The categories service is created only after the XTCI data update export runs, and
			// it needs the UIController exported above.
			@ServiceDSL.After(CWMResourcesUpdateXTCIData.class)
			ServiceDSL.export<ServiceStartScreenCategories> serviceStartScreenCategoriesexport =
					() -> new ServiceStartScreenCategories(uiControllerrequire
							.require());
		});

		// Called last so each callback registers against modules that are already declared; reset
		// calls it again after the controller stops.
		initEventHandler();
	}

	/**
	 * Registers the startup callbacks; nested runOnce calls make a step wait for the outer export
	 * first and then for the inner one, which gives the steps their order.
	 */
	private void initEventHandler() {
		// When UIController and the module manager are available, the first forward state is the
		// wait screen, and progress tracking starts with the module manager as its source.
		UIStates.setGoingForward(this, UIController.class, CWModuleManager.class, (uiController, module) -> {
			SetupProgress.setModuleManager(module); // only used for
													// initializing the
													// progress
			SetupProgress.startOperation(false);
			return new UIS_Wait(uiController, false);
		});

		// After CWMFinish runs, decides whether legacy workspaces must be migrated before the rest
		// of startup can continue.
		Services.runOnce(this, ServiceDSL.ifExport(CWMFinish.class, ServiceContainer.ServiceStatus.Running), UIController.class,
				CWMFinish.class, (c, m) -> {
					CWMSetup setup = c.getCEWE().getModule(CWMSetup.class);
					CWMWorkspace workspace = c.getCEWE().getModule(CWMWorkspace.class);

					// Legacy kinds are checked in this order, MPS_2014 then MPS_2x, and the same
					// list is handed to the migration screen.
					List<CWWorkspace.LegacyWorkspace> legacy = new ArrayList<CWWorkspace.LegacyWorkspace>();
					legacy.add(CWWorkspace.LegacyWorkspace.MPS_2014);
					legacy.add(CWWorkspace.LegacyWorkspace.MPS_2x);

					File sdCard = Environment.getExternalStorageDirectory();

					boolean isAnyLegacyWorkspaceAvailable = false;
					// Without an external storage directory no check is made, and the stored
					// migration flag is left unchanged.
					if(sdCard != null) {
						// Stops at the first kind that needs import; for example, if MPS_2014
						// needs none but MPS_2x does, the flag ends true after the second pass.
						for(CWWorkspace.LegacyWorkspace ws: legacy) {
							isAnyLegacyWorkspaceAvailable = workspace.getWorkspace().doesWorkspaceNeedImport(ws, sdCard);
							if(!isAnyLegacyWorkspaceAvailable) {
								continue;
							}
							isAnyLegacyWorkspaceAvailable = true;
							break;
						}

						/*
						 * Without any legacy workspace to import, the migration is marked as completed
						 * to avoid repeated checks.
						 */
						if (!isAnyLegacyWorkspaceAvailable && !setup.getConfiguration().isWorkspaceMigrateComplete()) {
							// If commit fails, only a log entry is written; the flag is true in
							// memory for this run, but the check is repeated on the next start.
							setup.getConfiguration().setWorkspaceMigrateComplete(true);
							try {
								setup.commit();
							} catch (IOException e) {
								Log.e(getClass().getSimpleName(), "Not able to commit config!");
							}
						}
					}

					// A completed migration publishes WorkspaceMigrationDone, which the
					// resource-cleanup chain below waits for; otherwise the migration screen is
					// queued as the next forward state.
					if (setup.getConfiguration().isWorkspaceMigrateComplete()) {
						Services.provide(c, new UIS_WorkspaceMigrate.WorkspaceMigrationDone()).start();
					} else {
						c.setGoingForward(() -> new UIS_WorkspaceMigrate(c, setup, workspace.getWorkspace(), legacy));
					}
				});

		// hook analytics
		Services.runOnce(this, ServiceDSL.ifExport(AbsAnalyticsCewe.class, ServiceContainer.ServiceStatus.Running), () -> Services.runOnce(this, ServiceDSL.ifExport(CWMCustomization.class, ServiceContainer.ServiceStatus.Running), CWMCustomization.class,
				customization -> Forked.fork(() -> AnalyticsOmniture.FilterRuleFile.manageOmnitureRules(getApplicationContext(), customization.getConfiguration()))));

		// Once UIController and the customization module are Running, syncs the widescreen setting
		// from app resources into the stored configuration.
		Services.runOnce(this, ServiceDSL.ifExport(UIController.class, ServiceContainer.ServiceStatus.Running), () -> Services.runOnce(this, ServiceDSL.ifExport(CWMCustomization.class, ServiceContainer.ServiceStatus.Running), UIController.class, CWMCustomization.class, CWMConfiguration.class,
				(c, modCust, modConf) -> configureCustomerAndAppSpecificCustomization(c, modConf)));

		// When the XTCI service runs, a DLC manager is created, installed into the resources
		// factory and used to start prefetching; cleanupCWResources later reads it back from that
		// factory.
		Services.runOnce(this, ServiceDSL.ifExport(UIController.class, ServiceContainer.ServiceStatus.Running), () -> Services.runOnce(this, ServiceDSL.ifExport(CWMXTCIService.class, ServiceContainer.ServiceStatus.Running), UIController.class, c -> {
			final DLCManager dlcManager = DLCManagerFactory.createDLCManager(c);
			CWMResources modRes = c.getCEWE().getModule(CWMResources.class);
			modRes.getFactory().setDlcManager(dlcManager);
			ServicePrefetchDLC.prefetch(c.getContext(), dlcManager);
		}));

		// Cleanup chain: CWMFinish, then WorkspaceMigrationDone, then the XTCI service, then
		// PrefetchingDone; only then does cleanupCWResources run, on a forked thread.
		Services.runOnce(this, ServiceDSL.ifExport(CWMFinish.class, ServiceContainer.ServiceStatus.Running), CWMFinish.class, module -> {
			try {
				Services.runOnce(this, ServiceDSL.ifExport(UIS_WorkspaceMigrate.WorkspaceMigrationDone.class, ServiceContainer.ServiceStatus.Running), CeweUriParser.class, UIController.class, CWMConfiguration.class, CWMFinish.class,
						(uriParser, c, modConf, modFinish) -> Services.runOnce(this, ServiceDSL.ifExport(CWMXTCIService.class, ServiceContainer.ServiceStatus.Running), CWWorkspace.class, CWMFonts.class, CWMXTCIService.class, CWMResources.class,
								(w, f, xtci, res) -> Services.runOnce(this, ServiceDSL.ifExport(ServicePrefetchDLC.PrefetchingDone.class, ServiceContainer.ServiceStatus.Running), () -> Forked.fork(() -> cleanupCWResources(c, w, res)))));
			} catch(IllegalStateException e) {
				// runOnce throws IllegalStateException once the activity is gone, which is logged
				// at info level and not treated as a failure.
				LoggerFactory.getLogger(getClass()).info("activity is already gone, which may be normal: ", e);
			}
		});

		// Final startup step, run in a background task once ResourcesWizCompactingDone is Running;
		// cleanupCWResources ends by opening the compaction screen or by calling signalCompletion.
		Services.runOnce(this, ServiceDSL.ifExport(CWMFinish.class, ServiceContainer.ServiceStatus.Running), CWMFinish.class, module -> {
			try {
				Services.runOnce(this, ServiceDSL.ifExport(ResourcesWizCompacter.ResourcesWizCompactingDone.class, ServiceContainer.ServiceStatus.Running), CeweUriParser.class, UIController.class, CWMConfiguration.class, CWMFinish.class,
						(uriParser, con, modConf, modFinish) -> Task.create(Exec.inBackground(), () -> {
							// Restores the launch intent once and clears the holder, so a second
							// run of this step does not replay the same deep link.
							if(mOriginalStartIntent.get() != null) {
								setIntent(mOriginalStartIntent.get());
								mOriginalStartIntent.set(null);
							}

							// start with the deep link, if it exists, otherwise start normally
							// inform the controller that the setup process is done
							con.notifySetupCeweIsDone();

							// The orientation flags are synced before the first screen is chosen.
							configureGlobalLandscape(modConf);

							// Every URI the parser reports after this point stops the progress
							// display and switches the UI state from the intent URI.
							uriParser.registerCallback(new Procedure<Uri>() {
								@Override
								public void apply(@NotNull Uri uri) {
									SetupProgress.stopOperation();
									uriParser.switchUIStateFromIntentUri(UIStates.UIDirection.Forward, con);
								}
							});

							// First screen: a custom first state from the deep link wins;
							// otherwise development mode opens the development screen and all
							// other cases open the normal start screen.
							if(uriParser.hasCustomFirstUIS()) {
								SetupProgress.stopOperation();
								uriParser.switchUIStateFromIntentUri(UIStates.UIDirection.Forward, con);
							} else {
								if(modConf.getPhotoworldConfiguration().isDevelopmentMode()) {
									ProjectSpecifics.switchToUISDevelopment(UIStates.UIDirection.Forward, con);
								} else {
									ProjectSpecifics.switchToUISStart(UIStates.UIDirection.Forward, con);
								}
							}
							return Result.none();
						})
				);
			} catch(IllegalStateException e) {
				LoggerFactory.getLogger(getClass()).info("activity is already gone, which may be normal: ", e);
			}
		});

	    /*
	     * Define partner-ownership
	     */
		Services.runOnce(this, ServiceDSL.ifExport(CWMCustomization.class, ServiceContainer.ServiceStatus.Running), UIController.class, CWMCustomization.class, CWMConfiguration.class, (con, modCust, modConf) -> {
	      // Setup state is read from the configuration module, not from CWMSetup, so the partner
	      // screen depends on what that configuration holds.
	      Lang.println("###### customization is done");
	      CWMSetup.CWCSetup state = new CWMSetup.CWCSetup(modConf.getConfiguration());



	      // Only while setup is incomplete is the partner selection queued, preselecting an entry
	      // from a locale-based default and leaving out deactivated countries.
	      if (!state.isSetupComplete()) {
		      final Locale localeBasedDefaultPartnerLocale = UtilCountrySelection.getDefaultLocaleForPartnerSelection(con, modCust.getConfiguration().getKeyaccountGroup(), modCust.getCustomization().getDeactivatedCountries());
		      final KeyaccountGroupProvider.Entry defaultEntry = UtilCountrySelection.getDefaultEntryForPartnerSelection(modCust.getConfiguration().getKeyaccountGroup(), con, localeBasedDefaultPartnerLocale);
		      con.setGoingForward(() -> new UIS_PartnerChoose(con, defaultEntry, modCust.getConfiguration().getKeyaccountGroup(), modCust.getCustomization().getDeactivatedCountries(), null));
	      }
	    });

		//callbacks for the analytic manager
		Services.runOnce(this, ServiceDSL.ifExport(AbsAnalyticsCewe.class, ServiceContainer.ServiceStatus.Running), AbsAnalyticsCewe.class, ServiceActivityEvents.class, (analytics, sActivityEvents) -> {
			ServiceActivityEvents.AbsActivityEventCallback callback = new ServiceActivityEvents.AbsActivityEventCallback() {
				@Override
				public void onBufferedResume(final Activity activity) {
					analytics.eventActivityResume(activity);
				}

				@Override
				public void onBufferedPause(final Activity activity) {
					analytics.eventActivityPause(activity);
				}
			};

			sActivityEvents.register(callback);
		});
	}

	/**
	 * Check if the Editor is landscape or not and set the configuration
	 */
	private void configureGlobalLandscape(final CWMConfiguration module) {
		// getBoolean yields a boxed value, so equals(true) is true only for a stored true.
		final boolean isGlobalLandscape = module.getConfigurationAbstraction().getTypedMap().getEntry("GLOBAL_LANDSCAPE").getBoolean().equals(true);
		final boolean isGlobalPortrait = module.getConfigurationAbstraction().getTypedMap().getEntry("GLOBAL_PORTRAIT").getBoolean().equals(true);

		// The locked orientation overrides the stored flags: for example, locked PORTRAIT with
		// GLOBAL_PORTRAIT false sets portrait true and landscape false and commits; any other
		// orientation value changes nothing.
		final LOCKED_ORIENTATION lockedOrientation = getLockedOrientation();
		boolean hasChanged = false;
		if (!isGlobalLandscape && lockedOrientation == LOCKED_ORIENTATION.LANDSCAPE) {
			module.getConfigurationAbstraction().getTypedMap().getEntry("GLOBAL_LANDSCAPE").setBoolean(true);
			module.getConfigurationAbstraction().getTypedMap().getEntry("GLOBAL_PORTRAIT").setBoolean(false);
			hasChanged = true;
		}

		if (!isGlobalPortrait && lockedOrientation == LOCKED_ORIENTATION.PORTRAIT) {
			module.getConfigurationAbstraction().getTypedMap().getEntry("GLOBAL_PORTRAIT").setBoolean(true);
			module.getConfigurationAbstraction().getTypedMap().getEntry("GLOBAL_LANDSCAPE").setBoolean(false);
			hasChanged = true;
		}

		// Commits only when a flag changed, and a failed commit is only logged, so the new flags
		// may not survive a restart.
		if (hasChanged) {
			try {
				module.commit();
			} catch (IOException e) {
				Log.e(getClass().getSimpleName(), "Could not commit configuration!");
			}
		}
	}

	private void configureCustomerAndAppSpecificCustomization(UIController c, CWMConfiguration modConf) {

		// The app's resource value wins over the stored photoworld setting; commit runs only when
		// the two differ.
		boolean enableRealWide_customerSetting = c.getResources().getBoolean(R.bool.startup_enable_real_widescreen_photos);
		if(enableRealWide_customerSetting != modConf.getPhotoworldConfiguration().isRealWideScreenEnabled()) {

			modConf.getPhotoworldConfiguration().setRealWideScreenEnabled(enableRealWide_customerSetting);
			try {
				modConf.commit();
			} catch(IOException e) {
				Log.e(getClass().getSimpleName(), "Could not commit configuration!");
			}
		}

	}

	@Override
	protected ProjectSpecifics.IProjectSpecifics getProjectSpecifics() {

		// Returns a fresh instance on every call.
		return new ProjectSpecificsFotowelt();
	}

	/**
	 * {@inheritDoc}
	 * For this project specific case the module manager is added into the Application instance.
	 */
	@Override
	public CWModuleManager getCEWE() {
		// The module manager belongs to the Application, not to this activity.
		return this.getWDYApplication().getCEWEModuleManager();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if("photoworldSysteme_u".equals("cewe_mps_garsavio")) {
			GarsavioAndroidAutomation.Hook(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if("photoworldSysteme_u".equals("cewe_mps_garsavio")) {
			GarsavioAndroidAutomation.UnHook(this);
		}

		// From here until onNewIntent supplies a new intent, getIntent returns null; the launch
		// intent survives only in mOriginalStartIntent.
		setIntent(null);
	}

	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		if("photoworldSysteme_u".equals("cewe_mps_garsavio")) {
			GarsavioAndroidAutomation.Key(event);
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Opens the link in any app that handles ACTION_VIEW; startActivity throws
	 * ActivityNotFoundException when none is installed.
	 */
	public void goToBrowser(final String link) {
		final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		startActivity(browserIntent);
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Acts only after the module manager exists and reports done.
		if(getCEWE() != null && getCEWE().isDone()) {
			String previouslySelectedLanguage = this.getCEWE().getModule(CWMSetup.class).getConfiguration().getDeviceLanguage();

			// Compares language codes only: for example, a stored "de" and a new locale en_US give
			// "en", which differs, so the reset runs.
			if(!newConfig.locale.getLanguage().equals(previouslySelectedLanguage)) {
				Locale deflocale = Locale.getDefault();

				// Changes the JVM default locale for the whole process before the cache and setup
				// state are reset.
				Locale.setDefault(newConfig.locale);

				try {
					// Clears the cache, marks setup incomplete and commits the configuration
					// module; an IOException from any of these is logged.
					this.getCEWE().getModule(CWMCache.class).clearCache();
					this.getCEWE().getModule(CWMSetup.class).getConfiguration().setSetupComplete(false);
					this.getCEWE().getModule(CWMConfiguration.class).commit();
					LoggerFactory.getLogger(getClass()).error("TODO resetApplication");
				} catch(IOException e) {
					LoggerFactory.getLogger(getClass()).error("failed to reset by onConfigChanged", e);
				}
			}
		}
	}

	protected void restartApp() {
		AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// RTC alarm first fires one second from now and repeats every 200 ms with the launch
		// pending intent, then the activity finishes.
		mgr.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + 1000L, 200L, mPendingIntent);
		finish();
	}

	/**
	 * Shows a plain background view, stops the UIController and, once its status is Stopped,
	 * registers the startup callbacks again.
	 */
	public void reset() {
		// showing a default background
		getWindow().getDecorView().setBackgroundDrawable(getResources().getDrawable(R.drawable.default_structured_background));
		final View view = new View(this);
		view.setBackground(getResources().getDrawable(R.drawable.default_structured_background));
		setContentView(view);

		// The runOnce below waits for the Stopped status that this call leads to.
		getServiceContainer().stop(UIController.class);

		Services.runOnce(this, ServiceDSL.ifExport(UIController.class, ServiceContainer.ServiceStatus.Stopped), ()-> {
			Lang.println("UI-controller has stopped, starting up...");

			initEventHandler();

		});

		Lang.printCallStack("MODULES MANAGER LIFECYCLE STUFF NOT IMPLEMENTED");
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		// Without setIntent, getIntent would keep returning the intent that first started the
		// activity.
		super.onNewIntent(intent);

		// we need to reset the intent of the activity to work with deeplinks in the app
		setIntent(intent);
	}

	public void restartModules() {
	}

	/**
	 * Collects the resources referenced by all projects and by the used designstyles and removes all other
	 * locally present resources.
	 */
	protected void cleanupCWResources(UIController c, CWWorkspace w, CWMResources modRes) {
		// Times the whole cleanup; the finally block stops this measure even when an exception is
		// thrown.
		long start = PerfCtr.startMeasure();
		try {
			long s = PerfCtr.startMeasure();
			Result<DataSource, DSErr> indexRes = w.getIndex();

			PerfCtr.stopMeasure("get index", s);

			final DLCManager dlcManager = modRes.getFactory().getDlcManager();

			if(indexRes.isOk()) {
				final DataSource index = indexRes.get();

				s = PerfCtr.startMeasure();
				// Lists every entry of the project index with no filter or sort, one DTO per
				// project.
				Result<List<DTO>, DSErr> res = DS.list(index, DSQuery.Query.create(
						DSQuery.ProjectionBuilder.all(),
						DSQuery.FilterBuilder.none(),
						DSQuery.SortingBuilder.none()));
				PerfCtr.stopMeasure("list project index", s);
				if(res.isOk()) {
					// Each keep set is seeded with the DLC manager's defaults, so default items
					// are never removed here.
					final Set<String> designs = new TreeSet<>(
							dlcManager.getDefault(DLCManager.DLCType.DESIGN));
					final Set<String> fonts = new TreeSet<>(
							dlcManager.getDefault(DLCManager.DLCType.FONT));
					final Set<String> cliparts = new TreeSet<>(
							dlcManager.getDefault(DLCManager.DLCType.CLIPART));
					final Set<String> designstyles = new TreeSet<>(dlcManager.getDefault(
							DLCManager.DLCType.DESIGN_STYLE));
					final Set<String> backgrounds = new TreeSet<>(
							dlcManager.getDefault(DLCManager.DLCType.BACKGROUND));

					// Backgrounds named in the app's backgrounds array are also always kept.
					for(String backgroundName : c.getContext().getResources().getStringArray(
							R.array.backgrounds)) {
						backgrounds.add(backgroundName);
					}
					final Set<String> layoutCollections = new TreeSet<>(
							dlcManager.getDefault(DLCManager.DLCType.LAYOUT_COLLECTION));
					for(DTO dto : res.get()) {
						// Projects with stored dependencies are merged directly; the others are
						// loaded and their dependencies generated and written back, so later runs
						// can use them.
						DTDependencies.CWDependencies deps = dto.get(DTDependencies.class, null);
						if(deps != null) {
							designs.addAll(Arrays.asList(deps.getDesigns()));
							fonts.addAll(Arrays.asList(deps.getFonts()));
							cliparts.addAll(Arrays.asList(deps.getClipart()));
							designstyles.addAll(
									Arrays.asList(deps.getDesignStyles()));
						} else {
							de.brilaro.core.log.Log.d(getClass(),
									String.format("Generating dependecy entry for project '%s'",
													  dto.get(DTId.class).get()));

							// The project is loaded by the last segment of its index id; logErr
							// logs a failed load, which is then handled below.
							Result<? extends CWProject<?>, ?> projectRefObject = w.load(dto.get(DTId.class).get().getLastSegment()).logErr();

							if(projectRefObject.isOk()) {
								// Only ProjectDocument models can gather their dependencies; the
								// gathered IDs are written to the project's data source and merged
								// into the keep sets.
								if(projectRefObject.get().getModel().asNullable() instanceof ProjectDocument) {
									DTDependencies.CCWDependencies ccwDependencies = new DTDependencies.CCWDependencies();
									((ProjectDocument) projectRefObject.get().getModel().get())
											.gatherDependencies(ccwDependencies);

									DTDependencies dependencies = new DTDependencies(ccwDependencies); //DTO Wrapper

									// The write runs at isolation level None, and its errors are
									// only logged, so merging continues even if storing fails.
									projectRefObject.get().getData().execute(DataSource.IsolationLevel.None, tx -> {
										//Write results back to the project datasource
										Result<None, DSErr> err = CWProjectIndex
												.writeProjectDependencies(tx, dependencies);
										err.logErr();
										return Result.none();
									});

									//merge the local DLC entries from this project into the destination Set
									designs.addAll(Arrays.asList(ccwDependencies.getDesigns()));
									fonts.addAll(Arrays.asList(ccwDependencies.getFonts()));
									cliparts.addAll(Arrays.asList(ccwDependencies.getClipart()));
									designstyles.addAll(Arrays.asList(ccwDependencies.getDesignStyles()));

								} else {
									// in case we have a different type of document, just create
									// a dependency object and store it directly in project
									final String projectUUID = dto.get(DTId.class).get().getLastSegment();
									// Other document types get empty dependencies stored, so they
									// add nothing to the keep sets and are not regenerated on
									// later runs.
									de.brilaro.core.log.Log.d(getClass(), String.format("Project '%s' is no " +
																			"ProjectDocument. Writing empty deps", projectUUID));

									DTDependencies.CCWDependencies ccwDependencies = new DTDependencies.CCWDependencies();
									DTDependencies dependencies = new DTDependencies(ccwDependencies); //DTO Wrapper

									// If the project's data source cannot be loaded, nothing is
									// written and the error is logged.
									Result<DataSource, DSErr> rds = w.loadProjectDataSource(projectUUID);
									if(rds.isOk()) {
										DataSource ds = rds.get();

										ds.execute(DataSource.IsolationLevel.None, tx -> {
											//Write results back to the project datasource
											Result<None, DSErr> err = CWProjectIndex
													.writeProjectDependencies(tx, dependencies);
											err.logErr();
											return Result.none();
										}).logErr();
									} else {
										de.brilaro.core.log.Log.e(getClass(), String.format("Project '%s' is seriously damaged! No DataSource available. Consider deleting (or moving to quarantine).", projectUUID), rds.getErr().asException());
									}
								}
							} else {
								// seriously broken project, which cannot be cured automatically
								final String projectUUID = dto.get(DTId.class).get().getLastSegment();
								// A project that fails to load is treated like a
								// non-ProjectDocument: empty dependencies are stored when its data
								// source can be loaded.
								de.brilaro.core.log.Log.d(getClass(), String.format("Project '%s' is damaged - writing empty dependencies", projectUUID));

								DTDependencies.CCWDependencies ccwDependencies = new DTDependencies.CCWDependencies();
								DTDependencies dependencies = new DTDependencies(ccwDependencies); //DTO Wrapper

								Result<DataSource, DSErr> rds = w.loadProjectDataSource(projectUUID);
								if(rds.isOk()) {
									DataSource projectDataSource = rds.get();

									projectDataSource.execute(DataSource.IsolationLevel.None, tx -> {
										//Write results back to the project datasource
										Result<None, DSErr> err = CWProjectIndex
												.writeProjectDependencies(tx, dependencies);
										err.logErr();
										return Result.none();
									}).logErr();
								} else {
									de.brilaro.core.log.Log.e(getClass(), String.format("Project '%s' is seriously damaged! No DataSource available. Consider deleting (or moving to quarantine).", projectUUID), rds.getErr().asException());
								}
							}
						}
					}



					long cleanupStart = PerfCtr.startMeasure();
					// Every locally available design not in the keep set is removed; failures are
					// only logged.
					for(String id : dlcManager.getAvailable(DLCManager.DLCType.DESIGN)) {
						if(!designs.contains(id)) {
							dlcManager.removeDesign(id).logErr();
						}
					}

					s = PerfCtr.startMeasure();
					// Design style metadata is read once and used twice: to widen the keep sets
					// and then to remove unused styles.
					DLCManager.DesignStyleMeta[] designStyleMetas = dlcManager.getAllLocallyPresentDesignStyles();
					PerfCtr.stopMeasure("pcMeta", s);

					// everything referenced by a used designstyle has to be kept
					for(DLCManager.DesignStyleMeta dsMeta : designStyleMetas) {
						// Styles in use add their backgrounds, cliparts, fonts, passepartouts
						// (counted as cliparts) and layout collections of every orientation to the
						// keep sets, before any clipart or font is removed.
						if(designstyles.contains(dsMeta.getDesignElementId())) {
							backgrounds.addAll(Arrays.asList(dsMeta.getBackgrounds()));
							cliparts.addAll(Arrays.asList(dsMeta.getCliparts()));
							fonts.addAll(Arrays.asList(dsMeta.getFonts()));
							cliparts.addAll(Arrays.asList(dsMeta.getPassepartouts()));
							for(OrientationEnum layo : OrientationEnum.values()) {
								layoutCollections.addAll(Arrays.asList(dsMeta.getLayoutCollections(layo)));
							}
						}
					}

					s = PerfCtr.startMeasure();
					// Cliparts and fonts not in the now widened keep sets are removed.
					for(String id : dlcManager.getAvailable(DLCManager.DLCType.CLIPART)) {
						if(!cliparts.contains(id)) {
							dlcManager.removeClipart(id).logErr();
						}
					}

					for(String id : dlcManager.getAvailable(DLCManager.DLCType.FONT)) {
						if(!fonts.contains(id)) {
							dlcManager.removeFont(id).logErr();
						}
					}

					//Now remove all DesignStyles which are not used anymore
					for(DLCManager.DesignStyleMeta dsMeta : designStyleMetas) {
						// Backgrounds and layout collections are removed only here, and only those
						// of unused styles that no kept item references; for example, if used
						// style A keeps background x and unused style B has x and y, only y and
						// then B are removed.
						if(!designstyles.contains(dsMeta.getDesignElementId())) {
							/*
							 * Resources of unused designstyles are only removed if nothing else
							 * still references them.
							 */
							for(String bg : dsMeta.getBackgrounds()) {
								if(!backgrounds.contains(bg)) {
									dlcManager.removeBackground(bg).logErr();
								}
							}

							for(String cp : dsMeta.getCliparts()) {
								if(!cliparts.contains(cp)) {
									dlcManager.removeClipart(cp).logErr();
								}
							}

							for(String ft : dsMeta.getFonts()) {
								if(!fonts.contains(ft)) {
									dlcManager.removeFont(ft).logErr();
								}
							}

							for(String passpartouts : dsMeta.getPassepartouts()) {
								if(!cliparts.contains(passpartouts)) {
									//is cliparts
									dlcManager.removeClipart(passpartouts).logErr();
								}
							}

							for(OrientationEnum layo : OrientationEnum.values()) {
								for(String collid : dsMeta.getLayoutCollections(layo)) {
									if(!layoutCollections.contains(collid)) {
										dlcManager.removeLayoutCollection(collid).logErr();
									}
								}
							}

							// The unused style itself is removed after its resources.
							dlcManager.removeDesignStyle(dsMeta.getDesignElementId())
									  .logErr();
						}
					}
					PerfCtr.stopMeasure("cleanup rest", cleanupStart);
					PerfCtr.stopMeasure("remove unneeded resources", s);

					s = PerfCtr.startMeasure();
					// Compaction, if needed, opens UIS_CompactResources as the next forward state;
					// otherwise signalCompletion is called right here.
					if(ResourcesWizCompacter.isCompactingNeeded(modRes.getFactory().getResources())) {
						UIStates.setGoingForward(c, () -> new UIS_CompactResources(c));
					} else {
						ResourcesWizCompacter.signalCompletion(c);
					}
					PerfCtr.stopMeasure("compact wiz", s);
				} else {
					// A failed index listing is turned into an exception so it reaches the catch
					// block below.
					throw res.getErr().asException();
				}
			} else {
				throw indexRes.getErr().asException();
			}
		} catch(Exception ex) {
			// On any failure the same compaction decision is still made, so the startup routing
			// waiting for ResourcesWizCompactingDone is not left without a trigger.
			if(ResourcesWizCompacter.isCompactingNeeded(modRes.getFactory().getResources())) {
				UIStates.setGoingForward(c, () -> new UIS_CompactResources(c));
			} else {
				ResourcesWizCompacter.signalCompletion(c);
			}
			ex.printStackTrace();
			// The error is rethrown wrapped after the stack trace is printed; the call runs on a
			// forked thread.
			throw new RuntimeException(ex);
		} finally {
			PerfCtr.stopMeasure("cleanup Resources", start);
		}
	}

}
