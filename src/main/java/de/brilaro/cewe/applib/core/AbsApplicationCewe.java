/*
 * Sets up the whole application process at start: logging, native libraries, feature flags,
 * network timeouts, graphics and codecs, address mappings, UI properties and the service modules
 * that later supply the data source pool, crash reporting and the CFW module manager. onCreate
 * forks the slower setup onto a background thread and meanwhile parses address mappings and builds
 * UI properties. It then waits for that thread before declaring modules in initModules, and
 * finishes with the runtime context, a worker pool and a one-off legacy cache cleanup. Subclasses
 * supply the module list, version, build data and blob store version.
 */
package de.brilaro.cewe.applib.core;

import android.app.Application;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.SystemClock;

import com.brilaro.wdg.FeaturesWDG;
import com.brilaro.wdg.MemoryManager;
import com.brilaro.wdg.RuntimeContext;
import com.brilaro.wdg.codec.CodecFFMPEG;
import com.brilaro.wdg.codec.ImageCodecFactory;
import com.brilaro.wdg.ffmpeg.MediaFileFactory;
import com.brilaro.wdg.internal.Native;
import com.brilaro.wiz.compression.Snappy;

import de.brilaro.android.core.app2.FeaturesWDYApp;
import de.brilaro.android.core.app2.WDYApplication;
import de.brilaro.android.core.app2.collector.CollectorAndroid;
import de.brilaro.android.core.app2.service.ServiceAndroidCrashHandler;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.lifecycle.UIController;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.android.views.dialogs.DefaultDialogBuilderArray;
import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.modules.ServiceCacheObserver;
import de.brilaro.cewe.applib.core.ui.task.fulfillment.UnconfirmedOrdersToken;
import de.brilaro.cewe.applib.core.utils.AndroidVideoRecoderFactory;
import de.brilaro.cewe.applib.core.utils.MFont;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.applib.core.sources.DataSourceHashResources;
import de.brilaro.cewe.resources.address_layouts.xml.AddressFieldMappings;
import de.brilaro.core.concurrent.ExceptionCallback;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.concurrent.executors.ForkedExecutorService;
import de.brilaro.core.io.UtilIO;
import de.brilaro.core.io.files.Filesystem;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.lang.InterruptedRuntimeException;
import de.brilaro.core.log.Log;
import de.brilaro.core.net.HTTPClient;
import de.brilaro.ds.mediastore.DataSourceMediaStore;
import de.brilaro.ds.picasa.DataSourcePicasa;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.projectmanager.Workspaces;
import de.brilaro.slf4jandroidlogback.Logback;
import de.brilaro.snappy.go.GoSnappy;
import de.brilaro.wdg.android.AndroidGraphics;
import de.brilaro.wdg.android.AndroidMemoryInterceptor;
import de.brilaro.wdg.android.AndroidRuntimeContext;
import de.brilaro.wdg.android.BitmapPoolFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

import std.Features;
import std.FeaturesLang;
import std.Procedure;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.services.ServiceContainer;
import std.services.ServiceDSL;
import std.services.Services;
import std.services.collectors.CollectorSystem;
import std.services.services.ServiceCrashDataCollector;
import std.services.services.ServiceCrashHandler;

/**
 * Base class for an application object, which provides access to central entities like the
 * {@link std.datasource.DataSourcePool} etc.
 */
@SuppressWarnings("unused")
public abstract class AbsApplicationCewe extends WDYApplication implements IApplicationCewe {
	/**
	 * Puts the stored configuration file into a crash report under the name "cewe.cfg".
	 */
	private class CollectorCeweConfig implements ServiceCrashDataCollector.DataCollector {
		@Override public void collect(ServiceCrashDataCollector.CollectorContext dst) {
			dst.importFile("cewe.cfg", getConfigurationFile(), false);
		}
	}

	private class CollectorDependencies implements ServiceCrashDataCollector.DataCollector {

		@Override public void collect(ServiceCrashDataCollector.CollectorContext dst) {
			try {
				// Copies the raw dependencies resource into a new temp file because importFile
				// takes a File; on an IOException the trace is printed and the report simply lacks
				// this entry.
				InputStream in = AbsApplicationCewe.this.getResources().openRawResource(R.raw.dependencies);
				final File tf = File.createTempFile("dependencies", ".zip");
				UtilIO.transfer(in, tf);
				dst.importFile("dependencies.zip", tf, true);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs "logcat -d", which dumps the current log buffer and exits, and streams its output into
	 * the report entry "logcat.log".
	 */
	private class CollectorLogcat implements ServiceCrashDataCollector.DataCollector {
		@Override public void collect(ServiceCrashDataCollector.CollectorContext dst) {
			dst.write("logcat.log", new Procedure<OutputStream>() {

				@Override @NotNull public void apply(@NotNull final OutputStream outputStream) {
					final String[] args = new String[]{"/system/bin/logcat", "-d"};
					try {
						final Process process = Runtime.getRuntime().exec(args);
						try {
							UtilIO.transfer(process.getInputStream(), outputStream);
						} finally {
							// Destroying the process in finally ends it even if copying fails; any
							// failure, including exec itself, is only printed.
							process.destroy();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Looks for two fixed zip names beside the projects folder, in its parent directory, and
	 * imports each one only if it exists, so a report may hold none, one or both.
	 */
	private class CollectorExportedProjects implements ServiceCrashDataCollector.DataCollector {

		private File mProjectFolder;

		public CollectorExportedProjects(File projectFolder) {
			mProjectFolder = projectFolder;
		}

		@Override public void collect(ServiceCrashDataCollector.CollectorContext dst) {
			File f = new File(mProjectFolder.getParentFile(), "cewe_crash_log_projects0.zip");
			if (f.exists()) {
				dst.importFile("cewe_crash_log_projects0.zip", f, true);
			}

			f = new File(mProjectFolder.getParentFile(), "cewe_crash_log_projects1.zip");
			if (f.exists()) {
				dst.importFile("cewe_crash_log_projects1.zip", f, true);
			}
		}
	}

	@Deprecated
	private class CollectorThreads implements ServiceCrashDataCollector.DataCollector {

		@Override
		public void collect(ServiceCrashDataCollector.CollectorContext dst) {
			// Produces threads.json shaped as {"threads":[{name, id, state,
			// stacktrace:{trace:[...]}}]} from one snapshot of every live thread's stack.
			JSONObject root = new JSONObject();
			JSONArray jThreads = new JSONArray();
			// iterate all threads, and write
			Map<Thread, StackTraceElement[]> all = Thread.getAllStackTraces();
			for (Thread t : all.keySet()) {
				JSONObject j = new JSONObject();
				j.put("name", t.getName());
				j.put("id", t.getId());
				j.put("state", t.getState());

				JSONObject jst = new JSONObject();
				insertStacktrace(jst, all.get(t));

				j.put("stacktrace", jst);

				jThreads.put(j);
			}
			root.put("threads", jThreads);
			dst.write("threads.json", root);
		}

		/**
		 * Each frame uses short keys: c class name, m method, f file name, l the getLineNumber
		 * value and n whether the method is native.
		 */
		private void insertStacktrace(JSONObject jst, StackTraceElement[] stackTraceElements) {
			JSONArray arr = new JSONArray();
			for (StackTraceElement cls : stackTraceElements) {
				JSONObject j = new JSONObject();
				j.put("c", cls.getClassName());
				j.put("m", cls.getMethodName());
				j.put("f", cls.getFileName());
				j.put("l", cls.getLineNumber());
				j.put("n", cls.isNativeMethod());
				arr.put(j);
			}
			jst.put("trace", arr);
		}

	}

	private class CollectorBuildConfig implements ServiceCrashDataCollector.DataCollector {

		@Override
		public void collect(ServiceCrashDataCollector.CollectorContext dst) {
			// Writes whatever the subclass returns from describeBuildConfig as "buildConfig.json".
			dst.write("buildConfig.json", describeBuildConfig());
		}

	}


	public static final String VFS_UID_PICASA = "picasa";
	public static final String VFS_UID_ACD = "acd";
	public static final String VFS_UID_CIFS = "cifs";
	public static final String VFS_UID_DROPBOX = "dropbox";
	public static final String VFS_UID_CWCLOUD = "cwcloud";
	public static final String VFS_UID_VISCAM = "viscam";
	public static final String VFS_UID_DLNA = "dlna";
	private DataSourcePool mVFSPool;

	/**
	 * Static, so the logging setup future is shared by the process; onCreate submits it only while
	 * it is still null.
	 */
	static Future<Logback> mLogback;

	private DataSourceMediaStore mVfsMediastore;
	private DataSource mVfsFilesystem;
	Future<UIProperties> mUiProperties;
	/**
	 * Signalled in the finally block of the forked setup, so the await in onCreate returns even if
	 * that setup throws.
	 */
	private SimpleCondition mMiscStuffInited = new SimpleCondition();
	/**
	 * Base for getElapsedTime; set at the end of onCreate and again in reset.
	 */
	private long mStartElapsedTime;
	/**
	 * The manager which configures and initializes the applib- and CFW modules
	 */
	private CFWModuleManager mCeweModuleManager;
	/**
	 * Four-thread pool created in onCreate and handed to the CFWModuleManager that the manager
	 * module builds.
	 */
	private ExecutorService mExec;

	/**
	 * Feature flags of this app; isActive asks the global Features registry, and ShowProjectFSCHK
	 * is switched off during startup.
	 */
	public enum FeaturesCEWE implements Features.Feature {
		ShowProjectFSCHK;

		@Override
		public boolean isActive() {
				return Features.isActive(this);
		}
	}

	static {
		// Runs once when the class is loaded, before any instance exists: sets the slf4j simple
		// logger default level to TRACE, picks the default dialog builders and replaces the
		// executor factory used by Exec.
		System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "TRACE");
		DialogBuilderFactory.getInstance().setDialogBuilderArray(DefaultDialogBuilderArray.class);
		Exec.setExecutorServiceFactory(new Exec.ExecutorServiceFactory() {
			@Override public ExecutorService create(int
																							corePoolSize, int maximumPoolSize, int keepAliveTime,
																						TimeUnit timeUnit,
																						BlockingQueue<Runnable>
																								workQueue,
																						ThreadFactory threadFactory) {
				// Only maximumPoolSize is used; core size, keep-alive, queue and thread factory
				// are ignored, and threads go into a group named after Exec under the uppermost
				// thread group.
				return new ForkedExecutorService(maximumPoolSize, new ThreadGroup(
						ThreadUtils.getUppermostThreadGroup(),
						Exec.class.getName()));
			}
		});
		// Called only after the factory is installed.
		Exec.init();
	}

	/**
	 * Parses the address field mappings on a forked thread but blocks the caller only until that
	 * thread holds the mappings' monitor, not until parsing is done. Code that later synchronizes
	 * on the same mappings object waits for the parse.
	 */
	private void setupAddressFieldMappings() {
		final SimpleCondition c = new SimpleCondition();
		Forked.fork(() -> {
			try {
				AddressFieldMappings notSkrew = de.brilaro.cewe.resources.address_layouts.xml.AddressFieldMappings.get();
				synchronized (notSkrew) {
					// Signalling inside the synchronized block ensures the lock is already taken
					// when the caller resumes.
					c.signal();
					notSkrew.parse(getResources().openRawResource(R.raw.address_field_mappings));
				}
			} catch (Exception e) {
				// Releases the waiting caller, so the main thread is free to run the rethrow.
				c.signal();
				main.run(() -> {
									throw new RuntimeException(e);
								}
				);
			}
		});
		try {
			// An interrupt is swallowed, so the caller can return before the lock is held.
			c.await();
		} catch (InterruptedException e) {
			// ignore
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The null check keeps a second onCreate in the same process from starting another logging
		// setup.
		if (mLogback == null) {
			mLogback = GCD.submit("setupLogback", () -> {
				return Logback.setup(this, "mps.log", 2).forwardPrintln();
			});
		}
		BitmapPoolFactory.disablePooling();
		// Installs the Go Snappy implementation before the forked setup and the modules start.
		Snappy.setSnappy(new GoSnappy());
		try {
			// Blocks until the logging setup finishes; if it fails or is interrupted the trace is
			// only printed and startup goes on without providing it.
			Services.provide(this, mLogback.get());
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		Forked.fork(() -> {
			try {
				Native.ensure(); // bootstrap of our native libs before everything else
				CWProjectIndex.getDefaultIndex("<init>");
				// run this in a background thread which can block for some time
				try {
						de.brilaro.projectmanager.Workspaces.fromDirectory(null);
				} catch (Throwable t) {
					// ignore
				}

				new DataSourcePicasa();

				// initializes this at startup
				UnconfirmedOrdersToken.setDataDirectory(getFilesDir());

				// Both default timeouts are 30 * 1000 = 30000, the same for the request builder
				// and the plain HTTP client; forced timeouts are enabled too.
				HTTPRequestBuilder.setDefaultTimeouts(30 * 1000L, 30 * 1000L);
				HTTPRequestBuilder.setForceTimeoutDefault(true);
				HTTPClient.setDefaultTimeouts(30 * 1000, 30 * 1000);

				Features.setActive(FeaturesLang.SyncAnnotations, true);

				Features.setActive(FeaturesLang.Debug, true);
				Features.setActive(ServiceContainer.FeaturesContainer.Debug, true);
				Features.setActive(std.FeaturesLang.AssertResultErrConsumption, false);
				Features.setActive(FeaturesCEWE.ShowProjectFSCHK, false);

				Features.setActive(UIController.FeaturesUIController.ClearFragmentsBackstackOnNewUIS, true);
				Features.setActive(UIController.FeaturesUIController.DestroyRecursivly, true);
				Features.setActive(UIController.FeaturesUIController.FixLeakingFocusViewInToolbar, true);
				Features.setActive(FeaturesWDYApp.ClearFragmentManagerOnSavedInstance, true);

				Features.setActive(FeaturesWDG.PrintSrcAnalyzeIfDecodingFailed, true);

				getServiceContainer().setTracking(true);

				// The font cache is the external cache dir, or the internal one when external
				// storage is not available.
				AndroidGraphics.getInstance().setTemporaryFolder(getFontCache());

				ViewImage2.setTrackAllocations(false);

				BitmapPoolFactory.AbsAndroidPool absPool = BitmapPoolFactory.getDefaultPool();
				absPool.setDebug(false);

				AndroidMemoryInterceptor interceptor = new AndroidMemoryInterceptor();
				// Memory allocations pass through an interceptor with a 20 second timeout.
				interceptor.setTimeout(20L, TimeUnit.SECONDS);
				MemoryManager.setMallocInterceptor(interceptor);

				MediaFileFactory.setDefaultVideoRecoderFactory(new AndroidVideoRecoderFactory(this));

				ImageCodecFactory.register(CodecFFMPEG.class);
			} finally {
				// Signalling in finally releases onCreate even if any step above throws.
				mMiscStuffInited.signal();
			}
		});

		setupAddressFieldMappings();

		// Built on a GCD thread only after logging is ready; getUIProperties blocks on this
		// future.
		mUiProperties = GCD.submit("setupUIProperties", () -> {
			mLogback.get(); // wait for the logging system
			UIProperties.Builder builder = new UIProperties.Builder(this, getResources().getColorStateList(R.drawable.btn_action_text_color));
			builder.setBtnActionTypeface(Typeface.DEFAULT_BOLD).setBtnActionTextColor(getResources().getColorStateList(R.drawable.btn_action_text_color));
			return UIProperties.create(builder);
		});


		// setup fonts
		MFont.init(this);

		try {
			// initModules must not run before the forked setup has finished; an interrupt here
			// becomes an InterruptedRuntimeException and aborts startup.
			mMiscStuffInited.await();
		} catch (InterruptedException e) {
			throw new InterruptedRuntimeException();
		}
		initModules();

		// The cast requires the runtime context to be the Android implementation.
		AndroidRuntimeContext rt = (AndroidRuntimeContext) RuntimeContext.getInstance();
		rt.init(this);
		rt.setCacheDirectory(getCacheDir());

		mStartElapsedTime = SystemClock.elapsedRealtime();
		mExec = Executors.newFixedThreadPool(4, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				return new Thread(r);
			}
		});
		try {
			// The cleanup itself is submitted asynchronously, so this time mostly covers checking
			// and creating the version marker.
			long t = System.currentTimeMillis();
			clearLegacyStuff();
			long d = System.currentTimeMillis() - t;
			Log.d(getClass(), "needed for setup persistence " + d + "ms");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Blocks until the UI properties future completes; a failure while building them is rethrown
	 * wrapped in a RuntimeException.
	 */
	public UIProperties getUIProperties() {
		try {
			return mUiProperties.get();
		} catch (InterruptedException e) {
			throw new InterruptedRuntimeException(e);
		} catch (ExecutionException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * This creates the base services.
	 */
	public void initModules() {
		// Exports the DataSourcePool and starts this module at once: it initializes the
		// SourceManager, attaches the VFS cache and registers a hash-resource source under the
		// external pictures dir in "hashresources".
		getServiceContainer().declare(new ServiceDSL.Module() {
			ServiceDSL.export<DataSourcePool> pool = () -> {
				ISourceManager ssm = SourceManager.init();
				mVFSPool = ssm.getDataSourcePool();

				initCache(mVFSPool);
				// the photos of cloud projects, kept on the device by their hashes ("hr")
				mVFSPool.remove(DataSourceHashResources.ID);
				// Removing the ID first means a rebuild leaves one hash-resource source, not two
				// with the same ID.
				mVFSPool.add(new DataSourceHashResources(AbsApplicationCewe.this, mVFSPool,
						new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "hashresources")));

				return mVFSPool;
			};
		}).start();

		getServiceContainer().declare(new ServiceDSL.Module() {
			// Resolving this export can block until the UI properties future finishes.
			ServiceDSL.export<UIProperties> props = () -> getUIProperties();
		});

		getServiceContainer().declare(new ServiceDSL.Module() {
			ServiceDSL.export<ServiceAndroidCrashHandler> handler = () -> new ServiceAndroidCrashHandler();
		});

		// Needs the crash handler, the Application and Logback; crash data goes under
		// files/crashes and draws on system, Android, config, exported projects, threads,
		// dependencies, build config, Logback and logcat collectors.
		getServiceContainer().declare(new ServiceDSL.Module() {
			ServiceDSL.require<ServiceCrashHandler> handler;
			ServiceDSL.require<Application> app;
			ServiceDSL.require<Logback> logback;

			ServiceDSL.export<ServiceCrashDataCollector> collector = () -> new ServiceCrashDataCollector(
							new File(app.require().getFilesDir(), "crashes"),
							handler.require(),
							new CollectorSystem(),
							new CollectorAndroid(AbsApplicationCewe.this),
							new CollectorCeweConfig(),
							new CollectorExportedProjects(new File(Environment.getExternalStorageDirectory(),
											AppLibSpecificsFactory.getAppSpecifics().getProjectsFolder())),
							new CollectorThreads(),
							new CollectorDependencies(),
							new CollectorBuildConfig(),
							logback.require().getDataCollector(),
							new CollectorLogcat());
		});

		getServiceContainer().declare(new ServiceDSL.Module() {
			ServiceDSL.require<Application> app;
			ServiceDSL.export<ServiceCacheObserver> cacheObserver = () -> new ServiceCacheObserver(app.require());
		});

		getServiceContainer().declare(new ServiceDSL.Module() {
			ServiceDSL.require<ServiceCacheObserver> cacheObserver;
			// Marked @After DataSourcePool, so the manager is built after the pool; it is started
			// right away and stored for getCEWEModuleManager.
			@ServiceDSL.After(DataSourcePool.class) ServiceDSL.export<CFWModuleManager> manager = () -> {
				mCeweModuleManager = new CFWModuleManager(mExec, configureCEWE(cacheObserver.require()));
				mCeweModuleManager.start();
				return mCeweModuleManager;
			};

			Executor is = Exec.inMain();
		});
	}

	protected abstract List<CWModule> configureCEWE(ServiceCacheObserver cacheObserver);

	/**
	 * @return The {@link CFWModuleManager} instance.
	 */
	public CFWModuleManager getCEWEModuleManager() {
			// Returns null until the manager export has run.
			return mCeweModuleManager;
	}

	public abstract String getCEWEVersionName();

	/**
	 * Also imported into crash reports by CollectorCeweConfig.
	 */
	public File getConfigurationFile() {
		return new File(getFilesDir(), "cewe.cfg");
	}

	public File getReloadableResourceCache() {
		return new File(getFilesDir(), "reloadable.cache");
	}

	public abstract String getBuildFlavor();

	/**
	 * Informs about the related app store of this application.
	 */
	public abstract String getBuildAppstore();

	public abstract String getBuildPackageName();

	public DataSource getVfsMediastore() {
		return mVfsMediastore;
	}

	public DataSource getVfsFilesystem() {
		return mVfsFilesystem;
	}

	/**
	 * Null until the DataSourcePool export has run.
	 */
	public DataSourcePool getVFSPool() {
		return mVFSPool;
	}

	/**
	 * Uses the monotonic elapsed clock, so wall clock changes do not affect it; for example a
	 * start of 10000 and a current value of 12500 gives 2500 ms.
	 */
	@Override public long getElapsedTime() {
		return SystemClock.elapsedRealtime() - mStartElapsedTime;
	}

	private void initVFSFilesystem() {
		this.mVfsFilesystem = VFS.getDefault();
	}

	private void initVFSMediastore() {
		this.mVfsMediastore = new DataSourceMediaStore(getApplicationContext());
		this.mVfsMediastore.getMediaStore().setLegacyMode(true);
	}

	private void initCache(DataSourcePool cache) {
		cache.setCache(VFS.getCache());
	}

	private void initVFSCifs() {
	}

	private void initVFSDropbox() {
	}

	private void initVFSACD() {
	}

	private void initVFSCWCloud() {
	}

	private void initVFSPicasa() {}

	/**
	 * Return the resource id of the application name
	 */
	public abstract int getAppNameResource();

	private File getFontCache() {
		File d = getExternalCacheDir();
		if (d == null) {
				return getCacheDir();
		}
		return d;
	}

	/**
	 * Requires the module manager to exist already. It restarts the elapsed timer, kills the
	 * customization CREFs, then resets and restarts the manager in that order.
	 */
	public void reset() {
		mStartElapsedTime = SystemClock.elapsedRealtime();
		CWMCustomization customization = getCEWEModuleManager().getModule(CWMCustomization.class);
		customization.killallCREFs(getCEWEModuleManager());
		getCEWEModuleManager().reset();
		getCEWEModuleManager().start();
	}

	/**
	 * Return the version of how layer are stored on the blob store.
	 * Any change which leads to a incompatible format must change this method.
	 */
	protected abstract int getBlobStoreVersion();

	/**
	 * Removes old cache folders once per blob store version.
	 *
	 * @throws IOException
	 */
	private void clearLegacyStuff() throws IOException {
		// Marker file named after the blob store version, such as VERSION_3 for version 3; a new
		// version has no marker, so the cleanup runs once for it.
		final File f = new File(getFilesDir(), "VERSION_" + getBlobStoreVersion());
		if (!f.exists()) {
			GCD.submit("cleaner", new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					// Prefers the external cache dir and falls back to the internal one.
					File cacheDir = getExternalCacheDir();
					if (cacheDir == null) {
						cacheDir = getCacheDir();
					}
					if (cacheDir == null) { // no cache dir available
						return null;
					}
					for (File s : cacheDir.listFiles()) {
						// Since && binds tighter than ||, only the "nfs" prefix requires a
						// directory; "istore", "photiety" and "ksp" match files or directories.
						if (s.isDirectory() && s.getName().startsWith("nfs") || s.getName().equals("istore")
										|| s.getName().equals("photiety") || s.getName().equals("ksp")) {
							Log.w(getClass(), "Removing old cache: " + s);
							Filesystem.getInstance().deleteRecursive(s);
						}
					}
					return null;
				}
			}).addCallback(new ExceptionCallback());
			// The marker is created right after the cleanup is submitted, not after it completes,
			// so a failed cleanup is not retried for the same version.
			f.createNewFile();
		}
	}

	/**
	 * Describes the build configuration for crash reports.
	 */
	protected abstract JSONObject describeBuildConfig();

}
