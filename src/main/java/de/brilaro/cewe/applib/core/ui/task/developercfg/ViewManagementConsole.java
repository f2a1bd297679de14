/*
 * Builds and shows a developer console. createModel returns an ordered list of Action entries,
 * each pairing an optional cheat code, a caption, a description and a handler that takes a string
 * argument. A close callback passed to it lets some handlers dismiss the hosting dialog around an
 * application reset. showAsDialog hands that list to this LinearLayout, which renders a bevelled
 * panel with an Execute button per entry, and a separate table dialog lists just the entries that
 * have a code. Many handlers flip static flags that other code reads through the static getters at
 * the end, while others edit and commit persisted configuration.
 */
package de.brilaro.cewe.applib.core.ui.task.developercfg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.connector.datasource.DSWizDB;
import com.brilaro.wiz.connector.datasource.WIZDataSource;
import com.brilaro.wiz.relational.WizDBTransaction;

import de.brilaro.android.core.geo.Locatiety;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AppLibSpecificsFactory;
import de.brilaro.cewe.applib.core.analytics.AnalyticsOmniture;
import de.brilaro.cewe.applib.core.analytics.actions.MiscAction;
import de.brilaro.cewe.applib.core.dlc.DLCManagerFactory;
import de.brilaro.cewe.applib.core.modules.AbsCWMWorkspace;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCache;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.sources.SourceOnlineAssets;
import de.brilaro.cewe.applib.core.sources.SourceSmb;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UIS_WorkspaceMigrate;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.views.flownavigation.ViewFlowVectorNavPage;
import de.brilaro.cewe.applib.core.ui.task.ordersuccess.UIS_OrderSuccess;
import de.brilaro.cewe.applib.core.ui.task.startscreen.debug.AbsUISDevelopment;
import de.brilaro.cewe.applib.core.ui.views.ViewPanelBevel;
import de.brilaro.cewe.applib.core.utils.UtilFaceDetection;
import de.brilaro.cewe.cart.UtilCheck;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.layout.FilterEnum;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIKeyaccount;
import de.brilaro.cewe.xtci.XTCIServerData;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.CouponData;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.lang.HardReference;
import de.brilaro.core.log.Log;
import de.brilaro.ds.onlineassets.CWClient;
import de.brilaro.slf4jandroidlogback.Logback;

import io.Streams;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.LoggerFactory;

import std.Lang;
import std.Optional;
import std.Procedure;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.concurrent.TaskWithProgress;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSLogout;
import std.datasource.implementations.DataSourceCache;
import std.services.Services;

public class ViewManagementConsole extends LinearLayout
{
	/**
	 * Public action codes. Like the private ones below, they are shown in the cheat-code table and
	 * appended to each panel's description, and being public they can also be referenced from
	 * other classes.
	 */
	public static final String ACTION_STRING_IDS = "string.id";
	public static final String ACTION_TEST_CARD_STYLES = "cards.test";
	public static final String ACTION_TEST_STYLES_PREFIX = "styles.test";
	public static final String CODE_RESET_MCPARTNER = "1001";
	public static final String DEACTIVATE_CMP_ADVERTISEMENT = "cmp_ad.off";


	/**
	 * Defines if the new photobook styles shall be locked or not.
	 */
	protected static boolean mPBNewStylesLock = true;

	/**
	 * Codes for the actions built in createModel. A name does not fix the behaviour: facedetect,
	 * facecrop and pbsettings.on flip their flag on every run rather than setting a fixed value.
	 */
	private static final String CODE_REMOVE_ALL_CART = "cart.clear";
	private static final String CODE_CHEAD_CODES = "ch3atcodes";
	private static final String CODE_SHOW_PERMISSIONS = "showpermissions";
	private static final String CODE_CRASH = "report.send";
	private static final String CODE_SHOW_DLGENVCHECK = "device.check";
	private static final String CODE_SHOW_DLGSERVICESCHECK = "services.check";
	private static final String CODE_SHOW_SCREEN_SIZE = "device.screen";
	private static final String CODE_SHOW_ANDROID = "android";
	private static final String DISABLE_NEW_STYLES = "newstyles.off";
	private static final String ENABLE_NEW_STYLES = "newstyles.on";
	private static final String OMNITURE_FILTER_DEBUG = "omniture.debug";
	private static final String RENDER_CALENDAR_STYLE_PREVIEWS = "calstyles.render";
	private static final String RENDER_POSTCARD_STYLE_PREVIEWS = "pcstyles.render";
	private static final String CODE_ROTATE_SCREEN = "rotate.screen";
	private static final String CODE_FULFILLMENT_PREVIEW_ON = "fulpreview.on";
	private static final String CODE_FULFILLMENT_PREVIEW_OFF = "fulpreview.off";
	private static final String CODE_SECRET_DEVMODE = "c3w3secret";
	private static final String CODE_SHOW_CAMPAIGN = "campaign.show";
	private static final String CODE_ADJUST_FORGET = "campaign.clear";
	private static final String CODE_LOGGER_FILE_MAIL = "logfile.send";
	private static final String CODE_BLACKLIST_ON = "blacklist.on";
	private static final String CODE_BLACKLIST_OFF = "blacklist.off";
	private static final String LOG_DATA_USAGE = "data.log";

	/**
	 * Codes that replace the XTCI server data held in the configuration map and commit it; the
	 * three test servers differ only in which XTCIServerData factory they use.
	 */
	private static final String SERVER_DEFAULT = "server.default";
	private static final String SERVER_TXTCI01 = "server.txtci01";
	private static final String SERVER_TXTCI02 = "server.txtci02";
	private static final String SERVER_TXTCI03 = "server.txtci03";

	/**
	 * Codes that set or clear the DLP server address in the configuration; the non-default one
	 * also rebuilds the online-assets photo source.
	 */
	private static final String DLP_SERVER_DEFAULT = "dlp.default";
	private static final String DLP_SERVER_OPSTEST2 = "dlp.opstest";

	/**
	 * Storyboard speed, tile flipping and dynamic help codes; these set static flags or open a
	 * dialog and persist nothing.
	 */
	private static final String SET_STORYBOARD_SPEED = "storyboard.speed";
	private static final String ENABLE_FLIPPING_TILES = "tileflip.on";
	private static final String DISABLE_FLIPPING_TILES = "tileflip.off";
	private static final String ENABLE_DYNAMIC_HELP = "help.show";
	private static final String DISABLE_DYNAMIC_HELP = "help.hide";

	/**
	 * Code whose handler parses a thread count from the text after the first blank of its
	 * argument.
	 */
	private static final String SET_COM_THREADS = "request.threads";
	private static final String USE_STORE_TEST_VERSION_CHECK = "storeversion.test";
	private static final String USE_STORE_CEWE_VERSION_CHECK = "storeversion.cewe";
	/**
	 * Face options: each run of these toggles a static flag read through facedetectorEnabled or
	 * facecropEnabled.
	 */
	private static final String ENABLE_FD = "facedetect";
	private static final String ENABLE_FC = "facecrop";

	private static final String USE_ANDROID_FACE_DETECT = "facedetect.android";

	private static final String USE_UNICODE_RANGE_FOR_BITMAP_FALLBACK = "unicode.on";

	private static final String ENABLE_FEATURE_CHANGE_PHOTOBOOK_SETTINGS = "pbsettings.on";

	/**
	 * Hooks assigned from other code. The two test actions skip a hook that is still null, and
	 * styles.test forwards its argument while cards.test passes null.
	 */
	public static Services.Procedure2<UIController, String> sStylesTest;
	public static Services.Procedure2<UIController, String> sCardStylesTest;
	public static Procedure<UIController> sRenderPostcardStyles;
	public static Procedure<UIController> sRenderCalendarStyles;

	/**
	 * Codes for the two setup variants that both run doPhotokinaAction; the card variant stores
	 * extra network-share entries first, while the plain one removes them.
	 */
	private static final String CODE_PHOTOKINA = "photokina";
	private static final String CODE_PHOTOKINA_CARD = "photokinacard";

	/**
	 * Codes delegating to the ManagementTools project backup and restore.
	 */
	private static final String BACKUP_PROJECTS = "projects.backup";
	private static final String RESTORE_PROJECTS = "projects.restore";

	/**
	 * The export code zips the project folders for sending; 1008 queues the legacy workspace
	 * migration.
	 */
	private static final String EXPORT_WORKSPACE = "workspace.export";
	private static final String CODE_MIGRATE_LEGACY = "1008";

	/**
	 * Code for repacking the resource store in a background task with progress.
	 */
	private static final String TRUNCPACK = "truncpack";

	private static final String OBSERVE_THREADS = "threads.observe";

	/**
	 * Benchmark codes; both run their work in a non-cancelable progress dialog and show the
	 * result's toString on the main thread.
	 */
	private static final String BENCH_LAYOUTLOAD = "bench_layout_load";

	private static final String BENCH_WIZDB_FILTER = "bench_wizdb_filter";
	private static final String CODE_DROPBOX_ON = "dropbox.on";
	private static final String CODE_DROPBOX_OFF = "dropbox.off";

	private static final String CODE_SMB_ON = "smb.on";
	private static final String CODE_SMB_OFF = "smb.off";

	private static final String CODE_DLNA_ON = "dlna.on";
	private static final String CODE_DLNA_OFF = "dlna.off";

	private static final String CODE_MYPHOTOS_ON = "cewemyphotos.on";
	private static final String CODE_MYPHOTOS_OFF = "cewemyphotos.off";

	private static final String DISABLE_NEW_STORYBOARD = "storyboard.off";
	private static final String ENABLE_NEW_STORYBOARD = "storyboard.on";

	/**
	 * Enables the face detection
	 */
	protected static boolean mEnableFD = false;
	/**
	 * Face crop flag, flipped by the facecrop action and read via facecropEnabled; being static,
	 * it starts as false again in a new process.
	 */
	protected static boolean mEnableFC = false;

	/**
	 * Flipped by the pbsettings.on action on every run and read via
	 * featureChangePhotobookSettingsEnabled.
	 */
	protected static boolean mEnableFeatureChangePhotobookSettings = false;

	public static boolean sTestDesignStyles;

	/**
	 * Border colour of every action panel drawn by addEntry.
	 */
	static final int COLOR_BORDER = 0xFF79BFE9;

	/**
	 * Entries last given to setModel; rebuild iterates it, so it is null until setModel runs.
	 */
	private List<Action> mActions;

	/**
	 * One console entry. A null code keeps the entry out of the cheat-code table while it still
	 * gets a panel; title becomes the panel caption and description its text.
	 */
	public static class Action
	{
		private final String		code;
		private final ActionRunnable action;
		private final String		title;
		private final String		description;

		/**
		 * Adapts a plain Runnable into an ActionRunnable that ignores the argument string.
		 */
		private Action(String code, String title, String description, final Runnable action)
		{
			this(code, title, description, new ActionRunnable()
			{
				@Override
				public void run(String arg)
				{
					action.run();
				}
			});
		}


		/**
		 * Primary constructor; all four values are stored as given, with no null checks.
		 */
		private Action(String code, String title, String description, ActionRunnable action)
		{
			this.code = code;
			this.action = action;
			this.title = title;
			this.description = description;
		}

		public String getCode()
		{
			return code;
		}

		public ActionRunnable getAction()
		{
			return action;
		}

		/**
		 * Handler receiving the argument string. Both click paths in this class pass null, so any
		 * handler that reads it must tolerate null.
		 */
		public static interface ActionRunnable {
			void run(String arg);
		}
	}

	/**
	 * Starts empty; setModel must be called before any panels appear.
	 */
	public ViewManagementConsole(Context context)
	{
		super(context);
	}

	/**
	 * Creates all actions of the console. The close action is run by actions which close the console.
	 */
	public static List<Action> createModel(final UIController controller, final Runnable closeAction)
	{
		// Final so the cheat-code action can capture it. Because that action builds its table only
		// when run, it also lists every entry added after it.
		final List<Action> m = new ArrayList<>();
		// Code-less entries like this one appear only as panels, never in the cheat-code table.
		m.add(new Action(null, "Configuration", "View and change the global configuration.", new Action.ActionRunnable()
		{
			@Override
			public void run(String args)
			{
				ViewDeveloperConfigEditor.showAsDialog(controller.getContext(), controller.getCEWE().getModule
						(CWMConfiguration.class));
			}
		}));

		// Shows the table of coded entries built from m, the same list this action belongs to.
		m.add(new Action(CODE_CHEAD_CODES, "Cheat-Codes", "Show all available cheat codes.", new Action.ActionRunnable()
		{
			@Override
			public void run(String args)
			{
				showCheatCodes(controller.getContext(), m);
			}
		}));

		// The toast is shown from onCompleted, so it appears only once the removal future
		// completes through the controller's handleFuture.
		m.add(new Action(CODE_REMOVE_ALL_CART, "Clear cart", "Remove all elements on cart", new Action.ActionRunnable() {
			@Override
			public void run(String args)
			{
				controller.handleFuture(new ManagementTools(controller).removeAllCart()).addCallback(new PostFutureCallback() {
					@Override
					protected void onCompleted(Object result)
					{
						Toast.makeText(controller.getContext(), "Cart empty!", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}));

		// Throws on the click thread with nothing here to catch it, so the app crashes as the
		// description states.
		m.add(new Action(CODE_CRASH, "Crash", "Provokes a crash right now.", new Action.ActionRunnable()
		{
			@Override
			public void run(String arg)
			{
				throw new RuntimeException("Forced crash by user");
			}
		}));

		// Environment and services checks each delegate to a fresh ManagementTools bound to the
		// controller.
		m.add(new Action(CODE_SHOW_DLGENVCHECK, "Check environment", "Show a dialog with the environment information.",
				new Action.ActionRunnable()
				{
					@Override
					public void run(String args)
					{
						new ManagementTools(controller).checkEnvironment();
					}
				}));


		// The toggle and the toast happen only when the context resolves to the expected activity
		// subclass; for any other context the click does nothing.
		m.add(new Action(ACTION_STRING_IDS, "Shows ids instead of strings or reverts this", "Shows ids instead of strings or reverts this",
				new Action.ActionRunnable()
				{
					@Override
					public void run(String args)
					{
						Activity activity = UtilsAndroid.contextToActivity(controller.getContext());
						if(activity instanceof AbsActivityCewe)
						{
							((AbsActivityCewe) activity).toggleWrapResources();
							Toast.makeText(controller.getContext(), "string <-> id", Toast.LENGTH_SHORT).show();
						}
					}
				}));

		m.add(new Action(CODE_SHOW_DLGSERVICESCHECK, "Check services", "Show a dialog with the services information " +
				"(Picasa, Dropbox, etc.).",
				new Action.ActionRunnable()
				{
					@Override
					public void run(String args)
					{
						new ManagementTools(controller).checkServices();
					}
				}));

		// Shows the debug screen-size text from UIProperties in a message dialog.
		m.add(new Action(CODE_SHOW_SCREEN_SIZE, "Screen Info", "Shows screen size, density and its type",
				new Action.ActionRunnable()
				{
					@Override
					public void run(String args)
					{
						Dlg.showMessage(controller.getContext(), "Screen Information", UIProperties.GetDebugScreenSize
								(controller.getContext()));
					}
				}));

		// Clears the static lock read by areNewPBStylesLocked; nothing is persisted, so the lock
		// is true again in a new process.
		m.add(new Action(ENABLE_NEW_STYLES, "New PB styles on", "Enable new photobook styles",
				new Action.ActionRunnable()
				{
					@Override
					public void run(String args)
					{
						mPBNewStylesLock = false;
					}
				}));

		// Restores the lock; this action and the one above are the only writers of the flag in
		// this class.
		m.add(new Action(DISABLE_NEW_STYLES, "New PB styles off", "Disable new photobook styles",
				new Action.ActionRunnable()
				{
					@Override
					public void run(String args)
					{
						mPBNewStylesLock = true;
					}
				}));

		// Times one query on a background task: it selects the ids of layouts rows whose page-type
		// column equals fullcover and stores their count. The timing includes the module lookup
		// and the transaction setup, not just the query.
		m.add(new Action(BENCH_WIZDB_FILTER, "bench wiz db filter", "benches the relational wiz db stuff",
				(args) -> {

					// Task.create runs the supplier on the background executor and yields
					// Result.ok of the stats.
					Task task = Task.create(Exec.inBackground(), () -> {

						long start = System.currentTimeMillis();

						CWMResources resources = controller.getCEWE().getModule(CWMResources.class);
						// One-element array because the transaction lambda cannot assign a
						// captured local; it carries the row count out to the stats.
						final long[] found = new long[1];
						resources.getFactory().getResources().execute(DataSource.IsolationLevel.Default, ctx -> {
							try{
								DSWizDB db = ctx.getAbstraction(DSWizDB.class).get();
								WizDBTransaction tx = db.getTransaction();
								found[0] = tx.query(tx.select().from("layouts")
										.where(FilterEnum.PageType.getName()).is("fullcover"), entry -> entry.getString("id")).size();
								Lang.println("found {} results", found[0]);
							}catch (IOException e){
								throw new RuntimeException(e);
							}
							return Result.none();
						}).assertOk();



						long dur = System.currentTimeMillis() - start;
						WizDbBenchStats stats = new WizDbBenchStats();
						stats.duration = dur;
						stats.layouts = found[0];
						return Result.ok(stats);
					});

					// whenDone is registered before the dialog is shown and runs on the main
					// thread, displaying the result's toString.
					task.whenDone(Exec.inMain(), result -> {
						Dlg.showMessage(controller.getContext(),result.toString());
						return Result.none();
					});

					// Shows a non-cancelable progress dialog bound to the task.
					Dlg.showTask(
							controller.getContext(),
							Optional.some("benching wiz layout read"),
							ViewProgressTaskList.TaskType.NOT_CANCELABLE,
							task

					);
				}));

		// Reads the same layout resource 100 times, streaming each copy into a null sink so that
		// only the read cost is timed. For example, a total of 2500 ms gives duration 2500, which
		// is 25 ms per read.
		m.add(new Action(BENCH_LAYOUTLOAD, "bench layout", "benches a layout load",
				(args) -> {

					Task task = Task.create(Exec.inBackground(), () -> {
						CWMResources resources = controller.getCEWE().getModule(CWMResources.class);
						WIZDataSource ds = resources.getFactory().getResources();
						long start = System.currentTimeMillis();
						for(int i=0;i<100;i++){
							// The path is parsed inside the timed loop, so the parsing cost is
							// counted in the duration too.
							Path path = Path.parse("/cw/layouts/cover_schema_portrait_032").get();
							DS.read(ds, path, is -> {
								return Result.ok(Streams.transfer(is, new Streams.NullOutputStream()));
							}).assertOk();
						}
						long dur = System.currentTimeMillis() - start;
						LayoutBenchStats stats = new LayoutBenchStats();
						stats.duration = dur;
						// Hard-coded to the loop bound above; the two values must be changed
						// together.
						stats.layouts = 100L;
						return Result.ok(stats);
					});

					task.whenDone(Exec.inMain(), result -> {
						Dlg.showMessage(controller.getContext(),result.toString());
						return Result.none();
					});

					Dlg.showTask(
							controller.getContext(),
							Optional.some("benching wiz layout read"),
							ViewProgressTaskList.TaskType.NOT_CANCELABLE,
							task

					);
				}));

		// Repacks the resource store in a background task that reports Float progress, then shows
		// the elapsed time and the store's size afterwards.
		m.add(new Action(TRUNCPACK, "truncpack", "truncates and repacks the resource repository",
				new Action.ActionRunnable(){
					@Override
					public void run(String args)
					{
						TaskWithProgress progress = TaskWithProgress.create(
								Exec.inBackground(),
								Float.class,
								ctx ->{
									CWMResources resources = controller.getCEWE().getModule(CWMResources.class);
									Wiz wiz = resources.getFactory().getResources().getWiz();
									long start = System.currentTimeMillis();
									try
									{
										// The progress context is handed to truncpack. An
										// IOException turns into a failed async result, and no
										// stats are produced.
										wiz.truncpack(ctx);
									}
									catch(IOException e)
									{
										return AsyncErr.failed(DSErr.auto(e));
									}
									// Local result type. toString converts milliseconds to whole
									// seconds by integer division and bytes to MiB as a float, so
									// 2999 ms and 5242880 bytes print as 2sec and 5.0MiB.
									class SpaceStats {
										long size;
										long duration;

										@Override
										public String toString()
										{
											return "duration: "+(duration/1000L)+"sec\n" +
													"size: "+((size/1024f/1024f))+"MiB\n";
										}
									}
									SpaceStats stats = new SpaceStats();
									stats.duration = System.currentTimeMillis()-start;
									// Size is read after truncpack returns, so it reflects the
									// repacked store.
									stats.size = wiz.getSize();
									return Result.ok(stats);
								}

						);

						progress.whenDone(Exec.inMain(), result -> {
							Dlg.showMessage(controller.getContext(),result.toString());
							return Result.none();
						});

						// The dialog tracks the task's progress and cannot be cancelled.
						Dlg.showTaskWithProgress(controller.getContext(), Optional.some("truncpacking"), ViewProgressTaskList.TaskType.NOT_CANCELABLE, progress);

					}
				}));

		// Despite the description, this toggles: it reads GLOBAL_SCREEN_FREELY_ROTATABLE, writes
		// the inverse and commits the map; a failed commit is only logged.
		m.add(new Action(CODE_ROTATE_SCREEN, "ROTATE_SCREEN", "Enables screen rotation.", new Action.ActionRunnable()
		{
			public void run(String args)
			{
				boolean enableRotation = controller.getCEWE().
						getModule(CWMConfiguration.class).getConfigurationAbstraction().getTypedMap()
						.getEntry("GLOBAL_SCREEN_FREELY_ROTATABLE").getBoolean();
				controller.getCEWE().
						getModule(CWMConfiguration.class).getConfigurationAbstraction().getTypedMap()
						.getEntry("GLOBAL_SCREEN_FREELY_ROTATABLE").setBoolean
								(!enableRotation);
				try
				{
					controller.getCEWE().
							getModule(CWMConfiguration.class).getConfigurationAbstraction().getTypedMap()
							.commit();
				}
				catch(IOException e)
				{
					final org.slf4j.Logger logger = LoggerFactory.getLogger(this.getClass());
					logger.error("Could not commit map", e);
				}
			}
		}));

		// The two fulfillment actions only change the customization configuration object; neither
		// commits anything itself.
		m.add(new Action(CODE_FULFILLMENT_PREVIEW_ON, "FULFILLMENT_PREVIEW_ON", "Enables the Fulfillment Preview", new Action.ActionRunnable()
		{
			public void run(String args)
			{
				controller.getCEWE().getModule(CWMCustomization.class).getConfiguration()
						.setFulFillmentPreviewEnabled(true);
			}
		}));

		m.add(new Action(CODE_FULFILLMENT_PREVIEW_OFF, "FULFILLMENT_PREVIEW_OFF", "Disables the Fulfillment Preview", new Action.ActionRunnable()
		{
			public void run(String args)
			{
				controller.getCEWE().getModule(CWMCustomization.class).getConfiguration()
						.setFulFillmentPreviewEnabled(false);
			}
		}));

		// Registers a new SMB source, filtered to image MIME types, with the global SourceManager.
		m.add(new Action(CODE_SMB_ON, "SMB on", "Adds the SMB shares (Windows network) as a photo source", new Runnable()
		{
			public void run()
			{
				SourceSmb smb = new SourceSmb();
				smb.setFilterMimeType(DTMimeType.MimeType.Filter.is(DTMimeType.MimeType.Image));
				SourceManager.get().addSource(smb);
			}
		}));

		// Removes whatever source is registered under SourceSmb.ID.
		m.add(new Action(CODE_SMB_OFF, "SMB off", "Removes the SMB shares from the photo sources", new Runnable()
		{
			public void run()
			{
				SourceManager.get().removeSourceBySourceId(SourceSmb.ID);
			}
		}));

		// Inverts the analytics filter debug setting and shows the new state in a toast.
		m.add(new Action(OMNITURE_FILTER_DEBUG, "OMNITURE_FILTER_DEBUG", "Toggles usage of the debug rule file of the omniture filter",
				new Action.ActionRunnable()
				{
					public void run(String args)
					{
						boolean enable = !controller.getCEWE().getModule(CWMCustomization.class)
								.getConfiguration().doDebugOmnitureFilter();

						controller.getCEWE().getModule(CWMCustomization.class)
								.getConfiguration()
								.setDebugOmnitureFilter(enable);
						Toast.makeText(
								controller.getContext(),
								"Omniture debug rules " + (enable? "on": "off"),
								Toast.LENGTH_SHORT).show();
						// Hands the already updated configuration to the FilterRuleFile rule
						// manager, so it sees the new setting.
						AnalyticsOmniture.FilterRuleFile.manageOmnitureRules(
								controller.getApplication(),
								controller.getCEWE().getModule(CWMCustomization.class)
									.getConfiguration(),
								true
						);
					}
				}));

		// Copies the customization's default deactivated articles into the deactivatedArticles
		// entry and commits. When that default is null, nothing happens at all: no write, no close
		// and no reset.
		m.add(new Action(CODE_BLACKLIST_ON, "BLACKLIST_ON",
				"Enables the Blacklist, blocking the default Articles", new Action.ActionRunnable()
		{
			@Override
			public void run(String args)
			{
				TypedMap typedMap = controller.getCEWE().
						getModule(CWMConfiguration.class).getConfigurationAbstraction().getTypedMap();
				String deactivatedArticles = controller.getCEWE().getModule
						(CWMCustomization.class).getCustomization()
						.getDefaultDeactivatedArticles();
				if (deactivatedArticles != null)
				{
					typedMap.getEntry("deactivatedArticles").setValue(deactivatedArticles);
					try
					{
						typedMap.commit();
					}
					catch (IOException exception)
					{
						LoggerFactory.getLogger(ViewManagementConsole.class).warn("failed to update TypedMap for " +
								"Blacklist", exception);
					}

					// Runs even after a failed commit, which is only logged: the console closes
					// first, then the application resets.
					closeAction.run();
					controller.resetApplication();
				}

			}
		}));

		// Writes the string 0 to deactivatedArticles, then closes the console and resets the
		// application, even after a failed commit.
		m.add(new Action(CODE_BLACKLIST_OFF, "BLACKLIST_OFF",
				"Removes all currently blocked Articles from the Blacklist", new Action.ActionRunnable()
		{
			@Override
			public void run(String args)
			{
				TypedMap typedMap = controller.getCEWE().
						getModule(CWMConfiguration.class).getConfigurationAbstraction().getTypedMap();
				typedMap.getEntry("deactivatedArticles").setValue("0");
				try
				{
					typedMap.commit();
				}
				catch (IOException exception)
				{
					LoggerFactory.getLogger(ViewManagementConsole.class).warn("failed to update TypedMap for " +
							"Blacklist", exception);
				}

				closeAction.run();
				controller.resetApplication();
			}
		}));



		// Campaign info and fingerprint removal both delegate to a fresh ManagementTools.
		m.add(new Action(CODE_SHOW_CAMPAIGN, "Campaign Information", "Show the campaign information",
				new Action.ActionRunnable()
				{
					@Override
					public void run(String args)
					{
						new ManagementTools(controller).showCampaignInfo();
					}
				}));

		m.add(new Action(CODE_ADJUST_FORGET, "Adjust Fingerprint", "Remove the Adjust FingerPrint from the device",
				new Action.ActionRunnable()
				{
					@Override
					public void run(String args)
					{
						new ManagementTools(controller).removeAdjustFingerPrint();
					}
				}));

		// Looks up the Logback service once and, if it has any log files, mails the first one
		// through a chooser. An empty list does nothing, and a missing first file shows a toast.
		m.add(new Action(CODE_LOGGER_FILE_MAIL, "Logger: Remote", "Send the log file by email",
				new Action.ActionRunnable()
				{
					@Override
					public void run(String args)
					{
						Services.runOnce(controller, Logback.class, logback ->{
							List<File> log = logback.getLogs();
							if(log.size() > 0){
								File attachement = log.get(0);
								if(attachement == null || !attachement.exists())
								{
									Toast.makeText(controller.getContext(), "no log file", Toast.LENGTH_LONG).show();
									return;
								}


								Intent sendIntent = new Intent(Intent.ACTION_SEND);

								String to = "support@devteam.example";
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
								sendIntent.putExtra(Intent.EXTRA_SUBJECT, "log file - ");
								// The mail body carries the app's build description from
								// AppLibSpecificsFactory.
								sendIntent.putExtra(Intent.EXTRA_TEXT,
										AppLibSpecificsFactory.getAppSpecifics().getBuild().toString());

								Environment.getExternalStorageDirectory();
								// A file URI pointing straight at the log file is attached as the
								// stream extra.
								Uri uri = Uri.fromFile(attachement);

								sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
								controller.getContext().startActivity(Intent.createChooser(sendIntent, "Send email..."));
							}

						});

					}
				}));

		// Inverts the development-mode flag and commits the configuration. A failed commit only
		// prints the stack trace, and the toast shows the new value either way.
		m.add(new Action(CODE_SECRET_DEVMODE, "Developer Mode", "Toggles between developer Mode " +
				"and normal Mode.", new Action.ActionRunnable()
		{
			@Override
			public void run(String args)
			{
				CWMConfiguration cwConfiguration = controller.getCEWE().getModule(CWMConfiguration.class);
				final boolean devMode = cwConfiguration.getPhotoworldConfiguration().isDevelopmentMode();
				cwConfiguration.getPhotoworldConfiguration().setDevelopmentMode(!devMode);
				try
				{
					cwConfiguration.commit();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}

				Toast.makeText(controller.getContext(), "Dev Mode is set to: " + !devMode, Toast.LENGTH_SHORT).show();
			}
		}));

		// Clears the cart properties and marks setup incomplete, then commits before anything
		// else. A commit failure throws, which skips the analytics event and the reset; otherwise
		// a retailer-change event is sent and the app reloads.
		m.add(new Action(CODE_RESET_MCPARTNER, "Reset partner", "Shortcut to 'SETUP_COMPLETE_FLAG=false' and reload.",
				new Action.ActionRunnable()
				{
					@Override
					public void run(String args)
					{
						controller.getCEWE().getModule(CWMCart.class).clearAllProperties();
						controller.getCEWE().getModule(CWMSetup.class).getConfiguration().setSetupComplete(false);
						try
						{
							controller.getCEWE().getModule(CWMConfiguration.class).commit();
						}
						catch(IOException e)
						{
							throw new RuntimeException(e);
						}

						controller.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventMisc(MiscAction
								.RETAILER_CHANGE);

						controller.resetApplication();
					}
				}));

		m.add(new Action(null, "Reload", "Reloads all ModuleManagers (App, CW, Activity) which is logical equal to a " +
				"user driven App restart.",
				new Action.ActionRunnable()
				{
					@Override
					public void run(String args)
					{
						controller.resetApplication();
					}
				}));

		// Commit failures propagate as unchecked exceptions on the click thread.
		m.add(new Action(null, "Save", "Saves the current configuration. This happens usually automatically.",
				new Action.ActionRunnable()
				{
					@Override
					public void run(String args)
					{
						try
						{
							controller.getCEWE().getModule(CWMConfiguration.class).commit();
						}
						catch(IOException e)
						{
							throw new RuntimeException(e);
						}
					}
				}));

		// Backup, restore and removal of projects each delegate to a fresh ManagementTools bound
		// to the controller.
		m.add(new Action(BACKUP_PROJECTS, "Backup Projects", "Backups the current 'my cewe projects'-folder into a " +
				"zip-file at the same location.", new Action.ActionRunnable()
		{
			@Override
			public void run(String args)
			{
				new ManagementTools(controller).backupMyCeweProjects();
			}
		}));

		m.add(new Action(RESTORE_PROJECTS, "Restore Projects", "Restore the current 'my cewe projects'-folder from " +
				"a zip-file to the directory.", new Action.ActionRunnable()
		{
			@Override
			public void run(String args)
			{
				new ManagementTools(controller).restoreMyCeweProjects();
			}
		}));


		m.add(new Action(null, "Remove Projects",
				"Deletes all projects in the the current 'my cewe projects'-folder.", new
				Action.ActionRunnable()
		{
			@Override
			public void run(String args)
			{
				new ManagementTools(controller).deleteAllCeweProjects();
			}
		}));

		// Delegates to Locatiety to show the network and GPS location.
		m.add(new Action(null, "Location", "Show a dialog with your net and GPS location", new Action.ActionRunnable()
		{
			@Override
			public void run(String args)
			{
				Locatiety.showLocation(controller.getContext());
			}
		}));

		// A CWCXTCIService wraps the configuration map to write the server data, and the module
		// commit persists it. The three XTCI test actions below repeat this with other
		// XTCIServerData factories, and all four throw on a failed commit.
		m.add(new Action(SERVER_DEFAULT, "Test default server", "Set the configuration so that default server is used", new Action.ActionRunnable() {
			@Override
			public void run(String args) {
				new CWCXTCIService(controller.getCEWE().getModule(CWMConfiguration.class).getConfiguration()).setXTCIServerData(XTCIServerData.createDefault());
				try
				{
					controller.getCEWE().getModule(CWMConfiguration.class).commit();
				}
				catch(IOException e)
				{
					throw new RuntimeException(e);
				}
			}
		}) );

		m.add(new Action(SERVER_TXTCI01, "Test XTCI01", "Set the configuration so that TXTCI01 is used", new Action.ActionRunnable() {
			@Override
			public void run(String args) {
				new CWCXTCIService(controller.getCEWE().getModule(CWMConfiguration.class).getConfiguration()).setXTCIServerData(XTCIServerData.createDeveloper());
				try
				{
					controller.getCEWE().getModule(CWMConfiguration.class).commit();
				}
				catch(IOException e)
				{
					throw new RuntimeException(e);
				}
			}
		}) );

		m.add(new Action(SERVER_TXTCI02, "Test XTCI02", "Set the configuration so that TXTCI02 is used", new
				Action.ActionRunnable() {
			@Override
			public void run(String args) {
				new CWCXTCIService(controller.getCEWE().getModule(CWMConfiguration.class).getConfiguration()).setXTCIServerData(XTCIServerData.createDeveloper2());
				try
				{
					controller.getCEWE().getModule(CWMConfiguration.class).commit();
				}
				catch(IOException e)
				{
					throw new RuntimeException(e);
				}
			}
		}) );

		m.add(new Action(SERVER_TXTCI03, "Test XTCI03", "Set the configuration so that TXTCI03 is used", new
				Action.ActionRunnable() {
			@Override
			public void run(String args) {
				new CWCXTCIService(controller.getCEWE().getModule(CWMConfiguration.class).getConfiguration()).setXTCIServerData(XTCIServerData.createDeveloper3());
				try
				{
					controller.getCEWE().getModule(CWMConfiguration.class).commit();
				}
				catch(IOException e)
				{
					throw new RuntimeException(e);
				}
			}
		}) );


		// Clears the DLP server entry with null and commits the configuration map fetched first,
		// logging any failure.
		m.add(new Action(DLP_SERVER_DEFAULT, "DLP Default Server", "Set the configuration so that the default-server is used", new Action.ActionRunnable() {
			@Override
			public void run(String args) {
				TypedMap cwTypedMap = controller.getCEWE().getModule(CWMConfiguration.class).getConfiguration();
				controller.getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration().setDlpServer(null);
				try{
					cwTypedMap.commit();
				}catch (IOException e){
					LoggerFactory.getLogger(ViewManagementConsole.class).error("failed to save", e );
				}
			}
		}));

		// After the opstest2 address is stored, the online-assets source is replaced: the old one
		// is removed by its id string, and a new one built from a client made for the controller
		// is added.
		m.add(new Action(DLP_SERVER_OPSTEST2, "DLP Server: opstest2", "Set the configuration so that opstest2 is " +
				"used", new Action.ActionRunnable() {
			@Override
			public void run(String args) {
				TypedMap cwTypedMap = controller.getCEWE().getModule(CWMConfiguration.class)
						.getConfiguration();
				controller.getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration()
						.setDlpServer("https://opstest2.photoservice.example/web/70000000/dlp/api/");
				try{
					cwTypedMap.commit();
				}catch (IOException e){
					LoggerFactory.getLogger(ViewManagementConsole.class).error("failed to save", e );
				}

				// reset source
				SourceManager.get().removeSourceBySourceId("SourceOnlineAssets" );

				CWClient client = DLCManagerFactory.createCWClient(controller);
				SourceOnlineAssets sourceOnlineAssets = new SourceOnlineAssets(client );
				sourceOnlineAssets.setProductType("x");
				sourceOnlineAssets.setCategoryId("x");
				SourceManager.get().addSource(sourceOnlineAssets);
			}
		}));

		// Queues the workspace migration screen for the two legacy workspace kinds listed.
		// setGoingForward receives a supplier, so the screen is built only when the controller
		// calls it.
		m.add(new Action(CODE_MIGRATE_LEGACY, "Migrate Legacy", "Invokes the migration for legacy projects contained in " +
				"'My CEWE projects' into the current workspace", new Runnable() {
			@Override
			public void run() {


				final List<CWWorkspace.LegacyWorkspace> legacyWorkspaces = new ArrayList<>();
				legacyWorkspaces.add(CWWorkspace.LegacyWorkspace.MPS_2014);
				legacyWorkspaces.add(CWWorkspace.LegacyWorkspace.MPS_2x);

				controller.setGoingForward(() -> new UIS_WorkspaceMigrate(
						controller,
						controller.getCEWE().getModule(CWMSetup.class),
						controller.getCEWE().getModule(AbsCWMWorkspace.class).getWorkspace(),
						legacyWorkspaces));
			}
		}));

		// Removes the four network-share entries, so the shared setup runs without them, then runs
		// doPhotokinaAction with a fixed key account.
		m.add(new Action(CODE_PHOTOKINA, "Photokina Setup", "Does a lot of stuff to setup a photokina configuration, e.g. restores projects, set keyaccount, user, coupon code, clears cache, clears cart, sSPENJustScreenRes = true", new Action.ActionRunnable() {
			@Override
			public void run(String args) {

				final TypedMap cwTypedMap = controller.getCEWE().getModule(CWMConfiguration.class).getConfiguration();

				cwTypedMap.remove("PHOTOKINA_GREENBOX_URI");
				cwTypedMap.remove("PHOTOKINA_GREENBOX_PWD");
				cwTypedMap.remove("PHOTOKINA_GREENBOX_USR");
				cwTypedMap.remove("PHOTOKINA_GREENBOX_UNC");

				doPhotokinaAction(controller, closeAction, 10422);
			}
		}));


		// Stores the four network-share entries in the configuration map before the shared setup,
		// which later commits that map.
		m.add(new Action(CODE_PHOTOKINA_CARD, "Photokina Setup for the postcard", "Just like Photokina Setup but also" +
				" sets additional smb data for the Greenbox", new Action.ActionRunnable() {
			@Override
			public void run(String args) {

				final TypedMap cwTypedMap = controller.getCEWE().getModule(CWMConfiguration.class).getConfiguration();

				cwTypedMap.put("PHOTOKINA_GREENBOX_URI","cifs///vfs://cifs/smb://greenbox.example/fotos/");
				cwTypedMap.put("PHOTOKINA_GREENBOX_USR","demo_user");
				cwTypedMap.put("PHOTOKINA_GREENBOX_PWD","<PASSWORD>");
				cwTypedMap.put("PHOTOKINA_GREENBOX_UNC","smb://greenbox.example/fotos/");

				doPhotokinaAction(controller, closeAction, XTCIKeyaccount.DE_SC_OFS.getId());

			}
		}));

		// Clears the VFS pool's cache data source when one exists; with no cache the click does
		// nothing.
		m.add(new Action(null, "Clear caches of VFS", "Clears the caches of all supported VFS implementations " +
				"(typically remote VFS).", new Action.ActionRunnable()
		{
			@Override
			public void run(String args)
			{
				Optional<DataSource> cache = controller.getApplication().getVFSPool().getCache();
				if(cache.isPresent())
				{
					DataSourceCache.clear(cache.get());
				}
			}
		}));

		// Logs out every pooled data source that offers DSLogout; ifOk skips sources without it,
		// and logErr logs each failed result.
		m.add(new Action(null, "Logout VFS", "Logouts of all supported VFS implementations (typically remote VFS).",
				new Action.ActionRunnable()
		{
			@Override
			public void run(String args)
			{
				for(DataSource ds : controller.getApplication().getVFSPool().getDataSources())
				{
					ds.execute(DataSource.IsolationLevel.None,
							tx -> tx.getAbstraction(DSLogout.class).ifOk(DSLogout::logout)
					).logErr();
				}
			}
		}));

		// Reports the data of the activity's launching intent only when its action is ACTION_VIEW;
		// a null intent or any other action gives the hint message.
		m.add(new Action(null, "Deeplink", "Show deeplink info.", new Action.ActionRunnable()
		{
			@Override
			public void run(String args)
			{
				Intent intent = controller.getActivity().getIntent();
				String message = intent != null && Intent.ACTION_VIEW.equals(intent.getAction())
						? "Deeplink: " + intent.getData()
						: "There is no deeplink data! If you want to test it, goto http://www.devteam.example/test/link.html";
				Dlg.showMessage(controller.getContext(), message);
			}
		}));

		// Opens the storyboard speed dialog in ViewFlowVectorNavPage.
		m.add(new Action(SET_STORYBOARD_SPEED, "Set storyboard speed", "Set the storyboard delay! A value of 1 means fulls speed. Increasing the value increases the delay. Standard-Value = 5", new Runnable()
		{

			@Override
			public void run()
			{
				ViewFlowVectorNavPage.showSetSpeedDialog(controller.getContext());
			}
		}));

		// Sets the static AbsUISDevelopment.DEBUG_FLIPPING_TILES flag; the disable action below
		// clears it.
		m.add(new Action(ENABLE_FLIPPING_TILES, "Enable flipping tiles on the startscreen", "Enable flipping tiles on the startscreen! Press the info-button on a tile to flip it.", new Runnable()
		{

			@Override
			public void run()
			{
				AbsUISDevelopment.DEBUG_FLIPPING_TILES = true;
			}
		}));

		m.add(new Action(DISABLE_FLIPPING_TILES, "Disable flipping tiles on the startscreen", "Disable flipping tiles on the startscreen!", new Runnable()
		{

			@Override
			public void run()
			{
				AbsUISDevelopment.DEBUG_FLIPPING_TILES = false;
			}
		}));

		// Lists every requested permission that resolves to a PermissionInfo, separated by blank
		// lines; names that cannot be resolved are dropped by getPermissionsForPackage.
		m.add(new Action(CODE_SHOW_PERMISSIONS, "Show permissions", "Shows the permissions the app needs!", new Runnable()
		{
			public void run()
			{
				Context ctx = controller.getContext();
				Iterable<PermissionInfo> permissions = getPermissionsForPackage(ctx.getPackageManager(), ctx.getPackageName());
				StringBuilder builder = new StringBuilder();
				for(PermissionInfo pi: permissions)
				{
					builder.append(pi.toString() + "\n\n");
				}
				Dlg.showMessage(ctx, "Permissions", builder.toString());
			}
		}));

		m.add(new Action(CODE_SHOW_ANDROID, "Show Android info", "Show android version", new Runnable()
		{
			public void run()
			{
				Dlg.showMessage(controller.getContext(), "Android API level: " + android.os.Build.VERSION.SDK_INT);
			}
		}));

		// Sets the fancy storyboard option on the customization configuration without committing,
		// then confirms by toast.
		m.add(new Action(ENABLE_NEW_STORYBOARD, "Enable fancy storyboard", "Enable fancy storyboard", new Runnable() {
			@Override
			public void run()
			{
				controller.getCEWE().getModule(CWMCustomization.class).getConfiguration().setFancyStoryboardEnabled(true);
				Toast.makeText(controller.getContext(), "Storyboard enabled", Toast.LENGTH_SHORT).show();
			}
		}));

		m.add(new Action(DISABLE_NEW_STORYBOARD, "Disable fancy storyboard", "Disable fancy storyboard", new Runnable() {
			@Override
			public void run()
			{
				controller.getCEWE().getModule(CWMCustomization.class).getConfiguration().setFancyStoryboardEnabled(false);
				Toast.makeText(controller.getContext(), "Storyboard disabled", Toast.LENGTH_SHORT).show();
			}
		}));

		// export workspace
		m.add(new Action(EXPORT_WORKSPACE, "Export and send workspace to devs", "Backups the current 'my cewe projects'-folder into a zip-file at the same location and sends it to the developers.", new Runnable()
		{

			@Override
			public void run()
			{
				// Delegates zipping the project folders to
				// ManagementTools.prepareProjectDirsZipForCrashReport.
				new ManagementTools(controller)
						.prepareProjectDirsZipForCrashReport();
			}
		}));

		m.add(new Action(OBSERVE_THREADS, "Observe threads for lock", "Oberserves the main-thread for a potential deadlock.", new Runnable()
		{
			@Override
			public void run()
			{
				// The observer is started from a GCD job named observing rather than directly on
				// the click thread; the returned future is not waited on.
				GCD.submit("observing", new Callable<Object>()
				{
					@Override
					public Object call() throws Exception
					{
						ThreadObserver2.getInstance().startObserving(controller);

						return null;
					}

				});

			}
		}));

		// Sets the static UIS_Editor.DEBUG_DYNAMIC_HELP flag; the next action clears it.
		m.add(new Action(ENABLE_DYNAMIC_HELP, "Enable dynamic help", "Enables the dynamic help.", new Runnable()
		{
			@Override
			public void run()
			{
				UIS_Editor.DEBUG_DYNAMIC_HELP = true;
			}
		}));

		m.add(new Action(DISABLE_DYNAMIC_HELP, "Disable dynamic help", "Disables the dynamic help.", new Runnable()
		{
			@Override
			public void run()
			{
				UIS_Editor.DEBUG_DYNAMIC_HELP = false;
			}
		}));

		// the number of threads is the part of the argument after the first blank
		m.add(new Action(SET_COM_THREADS, "Sets num of com threads (needs arg)", "Sets the number of threads used simultaneously for communication", new Action.ActionRunnable()
		{
			@Override
			public void run(String args)
			{
				try
				{
					// Takes everything after the first blank: for 'request.threads 4' the blank is
					// at index 15, so substring(16) yields 4. With no blank, indexOf gives -1 and
					// the whole string fails to parse. A null argument, as passed by both click
					// handlers, also throws; the catch below swallows all of these.
					int numThreads = Integer.parseInt(args.substring(args.indexOf(' ') + 1));
					// Counts below 1 are ignored without any message.
					if(numThreads >= 1)
					{
						UtilCheck.NUM_CHECK_THREADS = numThreads;
						Toast.makeText(controller.getContext(), "Num of Threads: " + numThreads, Toast.LENGTH_SHORT).show();
					}
				}
				catch(Exception e)
				{
				}
			}
		}));


		// Switches the store version check to its test file; the action below switches back, and
		// neither commits.
		m.add(new Action(USE_STORE_TEST_VERSION_CHECK, "Use test_version_check.json for StoreVersionCheck", "Use test_version_check.json for StoreVersionCheck", new Runnable()
		{
			public void run()
			{
				controller.getCEWE().getModule(CWMCustomization.class).getConfiguration().setUseTestVersionCheck(true);
				Toast.makeText(controller.getContext(), "Using test_version_check.json", Toast.LENGTH_SHORT).show();
			}
		}));


		m.add(new Action(USE_STORE_CEWE_VERSION_CHECK, "Use cewe_version_check.json for StoreVersionCheck", "Use cewe_version_check.json for StoreVersionCheck", new Runnable()
		{
			public void run()
			{
				controller.getCEWE().getModule(CWMCustomization.class).getConfiguration().setUseTestVersionCheck(false);
				Toast.makeText(controller.getContext(), "Using cewe_version_check.json", Toast.LENGTH_SHORT).show();
			}
		}));

		// Flips the flag on every run, so a second run turns face detection off again.
		m.add(new Action(ENABLE_FD, "Enable face detection", "Enable face detection", new Runnable() {
			@Override
			public void run()
			{
				mEnableFD = !mEnableFD;
			}
		}));

		m.add(new Action(ENABLE_FC, "Crop to faces", "Crop faces", new Runnable() {
			@Override
			public void run()
			{
				mEnableFC = !mEnableFC;
			}
		}));

		// Calls the static render hook directly; each render action needs its hook assigned before
		// it runs.
		m.add(new Action(RENDER_CALENDAR_STYLE_PREVIEWS, "Render calendar previews", "Render calendar style " +
				"previews for the next year (saves onto sdcard)", () -> {
			sRenderCalendarStyles.apply(controller);
		}));

		m.add(new Action(RENDER_POSTCARD_STYLE_PREVIEWS,"Render postcard previews","Render postcard style previews for the next year (saves onto sdcard)", () -> {
			sRenderPostcardStyles.apply(controller);
		}));

		// Uses the literal code string and only ever sets the flag to true; no action in this
		// model clears it.
		m.add(new Action("facedetect.android", "Use android face detection", "Use android face detection instead of wdg", new Runnable()
		{
			public void run()
			{
				UtilFaceDetection.USE_ANDROID_FACE_DETECTION = true;
			}
		}));

		m.add(new Action(ENABLE_FEATURE_CHANGE_PHOTOBOOK_SETTINGS, "Enable changing photobook settings in the editor", "Enable changing photobook settings in the editor!", new Runnable()
		{
			public void run()
			{
				mEnableFeatureChangePhotobookSettings = !mEnableFeatureChangePhotobookSettings;
			}
		}));

		// One-way switch; no action in this model turns the ad back on.
		m.add(new Action(DEACTIVATE_CMP_ADVERTISEMENT, "Deactivate the cmp ad after checkout", "Deactivate the cmp ad after checkout", new Runnable()
		{
			@Override
			public void run()
			{
				UIS_OrderSuccess.ACTIVATE_CMP_ADVERTISEMENT = false;
			}
		}));

		// Empty title and description, so its panel shows only the code suffix; the argument is
		// forwarded to the hook unchanged.
		m.add(new Action(ACTION_TEST_STYLES_PREFIX,"","", new Action.ActionRunnable() {
			@Override
			public void run(String arg)
			{
				if(sStylesTest != null)
					sStylesTest.apply(controller, arg);
			}
		}));

		// Unlike styles.test, this passes null instead of its argument.
		m.add(new Action(ACTION_TEST_CARD_STYLES,"","", new Action.ActionRunnable() {
			@Override
			public void run(String arg)
			{
				if(sCardStylesTest != null)
					sCardStylesTest.apply(controller, null);
			}
		}));

		// A new DataLogAction is created per model, so the toggle state starts off whenever
		// createModel runs again.
		m.add(new Action(LOG_DATA_USAGE, "Log data usage", "Log data disk usage", new DataLogAction(controller)));


		return m;
	}

	/**
	 * Resolves each permission the package requests into a PermissionInfo, in request order. Names
	 * the package manager cannot resolve are skipped. A missing package is logged and yields an
	 * empty list, as does a package that requests none.
	 */
	public static final Iterable<PermissionInfo> getPermissionsForPackage(PackageManager pm, String packageName)
	{
		ArrayList<PermissionInfo> permissions = new ArrayList<>();

		try
		{
			PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
			// requestedPermissions is null when the package requests no permissions.
			if(packageInfo.requestedPermissions != null)
			{
				for(String perm : packageInfo.requestedPermissions)
				{
					try
					{
						PermissionInfo permissionInfo = pm.getPermissionInfo(perm, PackageManager.GET_META_DATA);
						permissions.add(permissionInfo);
					}
					catch(PackageManager.NameNotFoundException e)
					{
					}
				}
			}
		}
		catch(PackageManager.NameNotFoundException e)
		{
			Log.e(ViewManagementConsole.class, "That's odd package: " + packageName + " should be here but isn't");
		}
		return permissions;
	}

	/**
	 * Builds a table of code, description and Execute button for every entry with a code and shows
	 * it in its own dialog. Execute runs the entry with a null argument and then closes this
	 * table, leaving any console dialog beneath it open.
	 */
	private static void showCheatCodes(Context context, List<Action> model)
	{
		TableLayout.LayoutParams rootParams = new TableLayout.LayoutParams();
		rootParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		rootParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;

		TableRow.LayoutParams cellParams = new TableRow.LayoutParams();
		cellParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		cellParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		// Text cells take weight 1 and the button cell weight 0, so the code and description
		// columns share the extra width while the button keeps its natural size.
		cellParams.rightMargin = UIProperties.dipToPix(10f);
		cellParams.weight = 1;

		TableRow.LayoutParams runParams = new TableRow.LayoutParams();
		runParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		runParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		runParams.weight = 0;

		TableLayout contentView = new TableLayout(context);
		contentView.setLayoutParams(rootParams);
		final int padding = UIProperties.GetPadding();
		contentView.setPadding(padding, padding, padding, padding);

		// The click listeners are created before the dialog exists, so they reach it through this
		// holder; it is filled before show, so every click finds it set.
		final HardReference<Dialog> dlg = new HardReference<>();

		for(final Action a : model)
		{
			if(a.getCode() == null)
			{
				continue;
			}

			TableRow row = new TableRow(context);
			row.setLayoutParams(rootParams);

			TextView codeView = new TextView(context);
			codeView.setText(a.getCode());
			row.addView(codeView, cellParams);

			TextView descriptionView = new TextView(context);
			descriptionView.setText(a.description);
			descriptionView.setMaxWidth(UIProperties.dipToPix(300f, 250f, 200f));
			row.addView(descriptionView, cellParams);

			Button run = new Button(context);
			run.setText("Execute");
			run.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The action runs first; if it throws, as the crash action does, the table is
					// not dismissed.
					a.getAction().run(null);
					dlg.get().dismiss();
				}
			});
			row.addView(run, runParams);

			contentView.addView(row);
		}

		ScrollView scrollView = new ScrollView(context);
		scrollView.addView(contentView);

		dlg.set(Dlg.buildContent(context).setContent(scrollView, Gravity.FILL)
				.setSizeSpec(DialogBuilderContent.SizeSpecDlg.weightWidth(UIProperties.pt(0.7f, 0.8f, 0.9f)))
				.setTitle("Cheat codes").addButtonOk(new de.brilaro.android.core.ui.dialogs.OnClickListener()
				{
					@Override
					public void onClick(Dialog dialog)
					{
						dialog.dismiss();
					}
				}).create());
		dlg.get().show();
	}

	/**
	 * Restarts the app into a prepared state. It clears the VFS cache, logs out all sources,
	 * deletes and restores projects, and sets a low screen resolution and the given key account.
	 * It then resets the cart with a fixed login and a coupon, clears caches and resets the
	 * application. Calls are serialized on the class lock, and the blocking waits run on the
	 * calling thread.
	 */
	private static void doPhotokinaAction(final UIController controller, final Runnable closeAction, int keyaccount){
		synchronized (ViewManagementConsole.class) {
			// clear cache
			Optional<DataSource> cache = controller.getApplication()
					.getVFSPool().getCache();
			if (cache.isPresent()) {
				DataSourceCache.clear(cache.get());
			}

			// Every pooled data source is logged out the same way as in the Logout VFS action.
			for (DataSource ds : controller.getApplication().getVFSPool()
					.getDataSources()) {
				ds.execute(DataSource.IsolationLevel.None,
						tx -> tx.getAbstraction(DSLogout.class).ifOk(DSLogout::logout)
				).logErr();
			}

			ManagementTools managementTools = new ManagementTools(controller);

			try {
				// Waits for the deletion future so the restore below starts on an emptied folder.
				// Any failure aborts the setup with an unchecked exception before the
				// configuration is touched.
				managementTools.deleteAllCeweProjects().get();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

			// Restore starts only after the deletion completed; its own result is not waited on
			// here.
			managementTools.restoreMyCeweProjects();

			TypedMap cwTypedMap = controller.getCEWE()
					.getModule(CWMConfiguration.class).getConfiguration();

			// use small screen resolution
			controller.getCEWE().getModule(CWMConfiguration.class)
					.getPhotoworldConfiguration()
					.setSPENJustScreenResolution(true);

			// set keyaccount
			new CWCXTCIService(cwTypedMap).setKeyaccount(keyaccount);

			// First commit persists the resolution and the key account.
			try {
				cwTypedMap.commit();
			} catch (IOException e) {
				LoggerFactory.getLogger(ViewManagementConsole.class).error(
						"failed to save", e);
			}

			// log in
			final CWMCart crt = controller.getCEWE().getModule(CWMCart.class);
			// Clears the cart content, the password, the cart and its properties before the fixed
			// login is stored.
			crt.clear();
			crt.clearPassword();
			crt.getCartmanager().resetCart();
			crt.getCartmanager().resetProperties();

			crt.rememberLogin("photokina2014@photoservice.example ");

			// set coupon code
			try {
				// Fetches coupon data for the code free on a GCD job and blocks on get until it
				// finishes. Errors inside the job are logged and leave the coupon unchanged; only
				// a failure to submit or to wait clears it.
				GCD.submit("coupoin", new Callable<Object>() {
					@Override
					public Object call() throws Exception {
						try {
							final XTCIService xTCIService = controller
									.getCEWE().getModule(CWMXTCIService.class)
									.getXTCI();
							final CouponData couponData = xTCIService
									.getCouponData("free", xTCIService.checkCoupon("free"));
							crt.getProperties().setCouponData(couponData);
						} catch (Exception e) {
							LoggerFactory.getLogger(
									ViewManagementConsole.class).error(
									"failed to get coupon", e);
						}
						return null;
					}
				}).get();

			} catch (Exception e) {
				LoggerFactory.getLogger(ViewManagementConsole.class).error(
						"failed to wait", e);
				crt.getProperties().setCouponData(null);
			}

			// Persists the cart, including the coupon set above.
			crt.commit();

			controller.getCEWE().getModule(CWMConfiguration.class)
					.getPhotoworldConfiguration().setAlwaysKeepVoucher(true);

			// A second commit is needed because setAlwaysKeepVoucher runs after the first one.
			try {
				cwTypedMap.commit();
			} catch (IOException e) {
				LoggerFactory.getLogger(ViewManagementConsole.class).error(
						"failed to save", e);
			}

			// clear cache
			controller.getCEWE().getModule(CWMCache.class).clearCache();

			// The application resets before closeAction runs; a null closeAction is skipped.
			controller.resetApplication();

			if (closeAction != null)
				closeAction.run();

		}
	}

	/**
	 * Replaces the model and rebuilds all panels at once; it modifies views, so it must run on the
	 * UI thread.
	 */
	public void setModel(List<Action> model)
	{
		mActions = model;
		rebuild();
	}

	private void rebuild()
	{
		setOrientation(LinearLayout.VERTICAL);
		// Clears the previous panels, so repeated setModel calls do not stack entries.
		removeAllViews();

		for(final Action a : mActions)
		{
			addEntry(a);

		}


	}

	/**
	 * Adds one bevelled panel: the italic description with the code appended, then an Execute
	 * button. For code cart.clear the text reads "Remove all elements on cart (code:
	 * 'cart.clear')". The button runs the entry with a null argument and, unlike the cheat table,
	 * leaves the console open.
	 */
	private void addEntry(final Action a)
	{
		LinearLayout l = new LinearLayout(getContext());
		l.setOrientation(LinearLayout.VERTICAL);
		TextView tv = new TextView(getContext());
		tv.setTypeface(null, Typeface.ITALIC);
		tv.setText(a.description + (a.code != null ? " (code: '" + a.code + "')" : ""));
		l.addView(tv);
		Button b = new Button(getContext());
		b.setText("Execute");
		b.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				a.getAction().run(null);
			}
		});
		LayoutParams lParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		l.addView(b, lParams);

		// The panel caption is the entry's title, so an empty title gives an empty caption.
		ViewPanelBevel viewPanelBevel = new ViewPanelBevel(getContext());
		viewPanelBevel.setCaption(a.title);
		viewPanelBevel.addView(l);

		viewPanelBevel.setBevelColor(COLOR_BORDER);
		viewPanelBevel.setCaptionColor(Color.BLACK);
		viewPanelBevel.setCaptionSize(UIProperties.dipToPix(14f));
		addView(viewPanelBevel);


	}

	/**
	 * Creates the console with a model whose close callback dismisses the dialog built here, then
	 * shows that dialog and returns the result of show.
	 */
	public static Dialog showAsDialog(final UIController controller)
	{
		// Holder for the dialog, because the close callback is created before the dialog; it is
		// set before show, so any callback run afterwards finds it.
		final HardReference<Dialog> dlg = new HardReference<>();

		ViewManagementConsole vmc = new ViewManagementConsole(controller.getContext());
		vmc.setModel(createModel(controller, new Runnable()
		{
			@Override
			public void run()
			{
				dlg.get().dismiss();
			}
		}));
		DialogBuilderContent dlgBuilder = Dlg.buildContent(controller.getContext());
		dlgBuilder.setTitle(TextRes.from("Management console"));
		ScrollView sv = new ScrollView(controller.getContext());
		sv.addView(vmc);
		dlgBuilder.setContent(sv, Gravity.FILL);
		dlgBuilder.setSizeSpec(DialogBuilderContent.SizeSpecDlg.weightWidth(UIProperties.pt(0.7f, 0.8f, 0.9f)));
		dlgBuilder.addButton(TextRes.from("Ok"), new de.brilaro.android.core.ui.dialogs.OnClickListener()
		{
			@Override
			public void onClick(Dialog dialog)
			{
				dialog.dismiss();
			}
		});
		dlg.set(dlgBuilder.create());

		return dlg.get().show();

	}

	/**
	 * Static flags set by console actions are read through these getters; the styles lock defaults
	 * to true and the other flags default to false.
	 */
	public static boolean areNewPBStylesLocked()
	{
		return mPBNewStylesLock;
	}

	public static boolean facedetectorEnabled()
	{
		return mEnableFD;
	}

	public static boolean featureChangePhotobookSettingsEnabled(){
		return mEnableFeatureChangePhotobookSettings;
	}

	public static boolean facecropEnabled()
	{
		return mEnableFC;
	}
}
