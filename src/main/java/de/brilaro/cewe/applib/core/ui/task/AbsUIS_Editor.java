/*
 * Base screen state for editing one project: it holds the current CWProject and, when none is
 * passed in, reopens the newest entry of a transient "lastproject" list. It saves the project on
 * crash, on pause, on a five-minute auto save and when the state is left, always off the main
 * thread through the subclass's doSave. After a successful save it can render a teaser bitmap
 * through a product preview engine, store it in the project data and refresh that one VFS cache
 * entry. Ordering runs the project check on a forked thread under mCheckLock, then either puts the
 * project in the cart and moves on to the shopping cart state, or shows the found issues. When
 * moving forward, the project id is pushed onto the transient list that the constructor pops from.
 */
package de.brilaro.cewe.applib.core.ui.task;

import android.view.View;
import android.widget.Toast;

import com.brilaro.wdg.IBitmap;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.UtilAnalytics;
import de.brilaro.cewe.applib.core.analytics.actions.AppCheckpointAction;
import de.brilaro.cewe.applib.core.analytics.actions.ShoppingCartAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.project.ProjectCheckLog;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.CWInternetErrorCallback;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.applib.core.ui.task.startscreen.UtilStartscreenNew;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.utils.DSStateChecker;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.log.Log;
import de.brilaro.core.math.Vec2i;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.slf4j.LoggerFactory;

import std.None;
import std.Optional;
import std.Result;
import std.annotations.NotInMain;
import std.concurrent.FlatLock;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.implementations.DataSourceCache;

public abstract class AbsUIS_Editor<UICtrl extends UIController<?>, Activity extends WDYActivity, PrjDoc> extends AbsUIS<UICtrl, Activity> {

	/**
	 * Stays null when the constructor gets a null project with initPreview true, or when no last
	 * project is stored.
	 */
	private CWProject<PrjDoc> mProject;
	/**
	 * Wall-clock millis at which the last auto save was started; zero means none yet, so the first
	 * autoSaveIfNeeded call saves at once.
	 */
	private long mTimeLastAutoSave;
	/**
	 * Minimum gap between auto saves in milliseconds: 300 * 1000 = 300000, that is five minutes.
	 */
	public static final int TIME_TO_AUTO_SAVE = 300 * 1000;
	protected ListenableProgressFuture<Float, Void> mConsistencyCheckFuture;

	@Override
	public void onCrash(final Thread thread, final Throwable throwable) {
		super.onCrash(thread, throwable);
		Log.d(getClass(), "App crashed, trying to save project ...");
		// The save blocks and is marked @NotInMain, so it runs forked; showPreview is false, so no
		// preview render is tried while crashing.
		Forked.fork(() -> {
			try {
				save(false, CWProject.SafeKind.Crash);
				Log.d(getClass(), "Yeah, could save your project :)");
			} catch (InterruptedException e) {
				// ignore
			} catch (ExecutionException e) {
				Log.d(getClass(), "Was not able to save :(", e);
			}
		});
	}

	@Override
	public void activityOnPause() {
		super.activityOnPause();
		// Only saves when the subclass reports changes; this save also renders and stores the
		// teaser preview.
		if (needsSave()) {
			Forked.fork(() -> {
				try {
					save(true, CWProject.SafeKind.Auto);
				} catch (InterruptedException e) {
					// ignore
				} catch (ExecutionException e) {
					// ignore
				}
			});
		} else {
			Log.d(getClass(), "### Hey, dont need to save the project!");
		}
	}

	/**
	 * Gates the pause save and saveSafely, so it must turn true whenever the project has unsaved
	 * edits.
	 */
	protected abstract boolean needsSave();

	/**
	 * One-shot flag consumed by popSilentSaveOnExit on the next state exit, where it hides the
	 * toast and the error dialog of that one save.
	 */
	private boolean mSilentSaveOnExit = false;
	/**
	 * Held from order() until its forked check ends, so order calls made while a check is running
	 * are dropped.
	 */
	protected FlatLock mCheckLock = new FlatLock();
	/**
	 * Pixel size of the teaser bitmap: 512x256 unless setPreviewSize is called.
	 */
	private Vec2i mPreviewSize;

	public AbsUIS_Editor(final UICtrl uiCtrl,
			final String pLocalizedName,
			final CWProject<PrjDoc> project,
			final View... views) throws SwitchingException {
		// initPreview false means a null project makes the constructor try to reopen the last
		// project.
		this(uiCtrl, pLocalizedName, project, false, views);
	}

	public AbsUIS_Editor(final UICtrl uiCtrl,
			final String pLocalizedName,
			final CWProject<PrjDoc> project,
			final boolean initPreview,
			final View... views) throws SwitchingException {
		super(uiCtrl, pLocalizedName, views);
		mPreviewSize = new Vec2i(512, 256);
		getController().getActivity().getWindow()
				.getDecorView()
				.setBackgroundDrawable(uiCtrl.getContext().getResources().getDrawable(R.drawable.bg_80));
		UtilStartscreenNew.clearSavedStartScreenSelectionState(getContext());

		// Drops stored check results before the project is set up.
		ProjectCheckLog.getInstance().clear();
		// With initPreview true a null project stays null and nothing is restored.
		if (project == null && !initPreview) {
			List<Map<String, Object>> lastProjectMap = new ArrayList<Map<String, Object>>();
			try {
				// Blocks on the future; if it fails, the empty list stays and nothing is restored.
				lastProjectMap = loadPropertiesTransient().get();
			} catch (InterruptedException e) {
				LoggerFactory.getLogger(AbsUIS_Editor.class).warn("failed to load lastProject", e);
			} catch (final ExecutionException e) {
				LoggerFactory.getLogger(AbsUIS_Editor.class).warn("failed to load lastProject", e);
			}

			Map<String, Object> mapLastProject = null;
			if (lastProjectMap != null && lastProjectMap.size() > 0) {
				// The list works as a stack with the newest entry last: with [A, B], project B is
				// reopened.
				mapLastProject = lastProjectMap.get(lastProjectMap.size() - 1);
			}

			if (mapLastProject != null) {
				String id = (String) mapLastProject.get("lastproject");
				try {
					mProject = loadProject(uiCtrl, id);
				} catch (final Throwable e) {
					Dlg.fixShowError(getContext(),
							new Exception("failed to load last Project with id: " + id, e),
							Optional.some(new DefaultSourceNameProvider()),
							Optional.some(new CWInternetErrorCallback(getController())));
					throw new SwitchingException("failed to load last Project with id: " + id);
				}
				//we should have the last opened project now. remove from lastTransient
				lastProjectMap.remove(lastProjectMap.size() - 1);
				// Writes back the shorter list: [A, B] becomes [A], so a later restore reopens A.
				savePropertiesTransient(lastProjectMap);
			}
		} else {
			mProject = project;
		}
	}

	protected CWProject<PrjDoc> loadProject(final UICtrl uiController, final String id) {
		// Blocks until the workspace has loaded the project; the cast is unchecked.
		return (CWProject<PrjDoc>) uiController.getWorkspace().load(id).get();
	}

	protected abstract CWProject getProjectManager();

	public final CWProject<PrjDoc> getProject() {
		return mProject;
	}

	/**
	 * Resolves through the controller against this project's data source pool, so a project must
	 * be set.
	 */
	protected final ListenableFuture<DTO> revolveDoAuth(final Id dtoId, final String commandInfo) {
		return getController().resolveDoAuth(getProject().getDSPool(), dtoId, commandInfo);
	}

	protected final ListenableFuture<DTO> resolveBrokenInternet(final Id id, Throwable e) {
		return getController().resolveMissingInternet(getProject().getDSPool(), id, e);
	}

	protected final ListenableFuture<DTO> resolveRetryAgain(final Id id, Throwable e) {
		return getController().resolveRetryAgain(getProject().getDSPool(), id, e);
	}

	protected final ListenableFuture<HashMap<Id, List<DTO>>> resolveMissingEntry(final List<Id> ids) {
		return getController().resolveMissingEntry(getProject().getDSPool(), ids);
	}

	/**
	 * Unlike the other resolvers, this one uses the pool passed by the caller instead of the
	 * project's pool.
	 */
	protected final ListenableFuture<DTO> revolveIgnoreAuth(final DataSourcePool pool,
			final Id dtoId,
			final Exception e) {
		return getController().resolveIgnoreAuth(pool, dtoId, e);
	}

	/**
	 * See {@link #revolveDoAuth(Id, String)}
	 */
	protected final ListenableFuture<DTO> revolveDoAuth(final Id dtoId) {
		// Same as the two-argument form with a null commandInfo.
		return revolveDoAuth(dtoId, null);
	}

	protected void setProject(final CWProject<PrjDoc> project) {
		mProject = project;
		// The file picker is refreshed with autoselect on each time the project is swapped.
		updateFilepickerSelection(true);
	}

	/**
	 * Saves the project if {@link #needsSave()} returns true.
	 */
	@NotInMain
	protected final boolean saveSafely(final boolean showPreview, final CWProject.SafeKind safeKind,
			final boolean silent)
			throws InterruptedException {
		// Returns true only when a save ran and succeeded; false when nothing needed saving or the
		// save failed, while InterruptedException propagates.
		if (needsSave()) {
			try {
				save(showPreview, safeKind);
				if (!silent) {
					// Runs off the main thread, so the toast is posted to it.
					main.run(() -> Toast.makeText(getContext(), R.string.pb_project_saved, Toast.LENGTH_SHORT).show());
				}
				return true;
			} catch (ExecutionException e) {
				if (!silent) {
					// Shows the cause wrapped by the ExecutionException, not the wrapper.
					main.run(() -> DefaultFutureManager.showExceptionDialog(getController(), e.getCause(),
							null,
							null,
							null));
				}
			}
		}
		return false;
	}

	@NotInMain
	protected final void save(final boolean showPreview, final CWProject.SafeKind safeKind)
			throws InterruptedException, ExecutionException {
		// Uses the subclass's preview engine and the current project.
		save(showPreview, safeKind, getProductPreviewEngine(), getProject());
	}

	@NotInMain
	protected final void save(final boolean showPreview, final CWProject.SafeKind safeKind,
			final IProductPreviewEngine engine, final CWProject theProject)
			throws InterruptedException, ExecutionException {

		// Any error not rethrown by Interrupt.rethrow leaves this method as an ExecutionException.
		Result<None, DSErr> result = doSave(safeKind);
		if (result.hasErr()) {
			Log.e(getClass(), "Error while saving project", result.getErr().asException());
			Interrupt.rethrow(result.getErr().asException());
			throw new ExecutionException(result.getErr().asException());
		}
		// The preview is written only after a successful save; a preview failure makes savePreview
		// return false and does not fail the save.
		if (showPreview) {
			savePreview(engine, theProject);
		}
	}

	@NotInMain
	protected abstract Result<None, DSErr> doSave(CWProject.SafeKind safeKind) throws InterruptedException;

	protected abstract IProductPreviewEngine getProductPreviewEngine();

	/**
	 * Subclasses return false to skip rendering and storing the teaser.
	 */
	protected boolean shouldSaveNewPreview() {
		return true;
	}

	@NotInMain
	protected final boolean savePreview(IProductPreviewEngine engine, CWProject theProject)
			throws InterruptedException {
		try {
			// Also returns true when nothing is rendered, because the hook said no or the engine
			// is null.
			if (shouldSaveNewPreview() && engine != null) {
				IBitmap bitmap = getController().getGraphicsForEngines()
						.createBitmap(mPreviewSize.x, mPreviewSize.y);
				//erase the complete image with transparent color
				bitmap.eraseColor(0);
				// Renders into a canvas on the cleared bitmap at the bitmap's own size.
				engine.render(getController().getGraphicsForEngines().createCanvas(bitmap),
						bitmap.getWidth(),
						bitmap.getHeight());
				// The teaser is stored as an extra image inside a data transaction with
				// IsolationLevel.None.
				Result res = theProject.getData().execute(
						DataSource.IsolationLevel.None,
						transaction -> theProject.saveExtraImage(transaction,
								bitmap,
								CWProject.EXTRA_IMAGE_TEASER_ID));

				if (res.hasErr()) {
					throw ((DSErr) res.getErr()).asException();
				}
				// Builds the teaser's Id from the extra image folder and teaser id with the prefix
				// "data" plus the project id, so only that entry is refreshed in the shared VFS
				// cache.
				Id teaserId =
						Path.create(CWProject.EXTRA_IMAGE_FOLDER_ID, CWProject.EXTRA_IMAGE_TEASER_ID)
								.toId("data" + theProject.getId());
				Result selectiveCacheRes = DataSourceCache.updateId(VFS.getCache(), theProject.getData(), teaserId);
				// A cache refresh error is only logged; the method still returns true.
				if (selectiveCacheRes.logErr().hasErr()) {
					Log.e(getClass(), "Error while creating preview 2");
				}
			}
			return true;
		} catch (Throwable e) {
			// Interruptions escape; any other failure is logged and turned into false.
			Interrupt.rethrow(e);
			Log.e(getClass(), "Error while creating preview", e);
			return false;
		}
	}

	/**
	 * Saves any changes in the background if the last auto save is older than {@link #TIME_TO_AUTO_SAVE}
	 */
	protected final void autoSaveIfNeeded() {
		// Example: last start at 1,000,000 ms and a call at 1,200,000 gives 200,000, not above
		// 300,000, so nothing runs; at 1,300,001 a save starts.
		if (mTimeLastAutoSave == 0 || (System.currentTimeMillis() - mTimeLastAutoSave > TIME_TO_AUTO_SAVE)) {
			Log.d(getClass(), "### auto saving ...");
			// Silent and without preview; the save still happens only when needsSave is true.
			Forked.fork(() -> {
				try {
					saveSafely(false, CWProject.SafeKind.Auto, true);
				} catch (InterruptedException e) {
					// ignore
				}
			});
			// Stamped when the save starts, not when it ends, so a slow or failing save still
			// delays the next try by five minutes.
			mTimeLastAutoSave = System.currentTimeMillis();
		}
	}

	/**
	 * Hook run on the calling thread after the lock is taken and before the check starts.
	 */
	protected void onOrder(final CWProject<PrjDoc> project) {

	}

	protected void order(final CWProject<PrjDoc> project) {

		// Fails while another check holds the lock, and then the call does nothing.
		if (!mCheckLock.tryLock()) {
			return;
		}

		onOrder(project);

		prepareConsistencyCheck();
		Forked.fork(() -> {
			// The dialog's progress callback is handed to the check below.
			final WaitingDialog waitingDialog = new WaitingDialog(getContext(),
					true,
					getContext().getString(R.string.check_project),
					Thread.currentThread());
			try {
				// Blocks until the check ends; an interruption ends the order silently.
				List<Issue> res = project.check(waitingDialog.getProgressCallback(), null);
				main.run(() -> {
					// No issues goes straight to the cart; otherwise the issue dialog gets three
					// callbacks: handle issues, confirm the order anyway, or cancel.
					if (res.isEmpty()) {
						onCheckSuccess(project);
					} else {
						ProjectSpecifics.showProjectIssues(getController(),
								project,
								res,
								issues -> onIssuesAction(issues),
								() -> {
									onCheckSuccess(project);
								},
								() -> {
									onCheckCancel(project);
								});
					}
				});
			} catch (InterruptedException e) {
				// cancelled
			} finally {
				// In finally, so the lock and the dialog are released after success, cancel or
				// error alike.
				mCheckLock.unlock();
				waitingDialog.release();
			}
		});
	}

	protected abstract void onIssuesAction(List<Issue> issues);

	protected void prepareConsistencyCheck() {

	}

	protected void onProjectChecked(final CWProject<PrjDoc> project) {

	}

	/**
	 * Order of effects: hook, check log marked ok, cart entry, analytics events, then the forward
	 * switch.
	 */
	protected void onCheckSuccess(final CWProject<PrjDoc> project) {
		onProjectChecked(project);
		ProjectCheckLog.getInstance().setOk(project.getId());
		getCEWE().getModule(CWMCart.class).addProject(project.getId());
		getController().getCEWE().getModule(CWMAnalytics.class).getAnalytics()
				.eventShoppingCart(ShoppingCartAction.SCADD);
		UtilAnalytics.sendActionIfNeeded(getController(), AppCheckpointAction.PUT_PRODUCT_IN_CART);

		// Passes a factory, so the cart state is created only when the switch runs.
		setGoingForward(() -> createUIS_Shoppingcart());
	}

	/**
	 * A cancelled check is logged as not ok and the file picker is refreshed.
	 */
	protected void onCheckCancel(final CWProject<PrjDoc> project) {
		onProjectChecked(project);
		ProjectCheckLog.getInstance().setNotOk(project.getId());
		updateFilepickerSelection(true);
	}

	protected void checkCachedActions() {
		// An issue list stored under "showIssues" is removed so it is handled once, then passed to
		// onIssuesAction on the main thread.
		Map<String, Object> t = getTransientStorage();
		List<Issue> issues = (List<Issue>) t.get("showIssues");
		if (issues != null) {
			t.remove("showIssues");
			main.run(() -> {
				onIssuesAction(issues);
			});
		}
	}

	protected abstract AbsUserInterfaceState createUIS_Shoppingcart() throws SwitchingException;

	@Override
	protected boolean releasePriorStateChange(final Runnable continuation) {
		// The continuation, which completes the state change, runs only after the save and on the
		// main thread; if interrupted it never runs. The method itself returns true at once.
		Forked.fork(() -> {
			try {
				// User save with preview; the silent flag is consumed here, so it affects only
				// this one exit.
				saveSafely(true, CWProject.SafeKind.User, popSilentSaveOnExit());
				main.run(continuation);
			} catch (InterruptedException e1) {
				return;
			}
		});

		// Only when moving forward with a project: its id is pushed so that coming back reopens
		// it, e.g. [A] becomes [A, B].
		if (getProject() != null && getController().isGoingForward()) {
			List<Map<String, Object>> lastProjectMap = null;
			try {
				lastProjectMap = loadPropertiesTransient().get();
			} catch (InterruptedException e) {
				LoggerFactory.getLogger(AbsUIS_Editor.class).warn("lastProjectMap not existing", e);
			} catch (final ExecutionException e) {
				LoggerFactory.getLogger(AbsUIS_Editor.class).warn("lastProjectMap not existing", e);
			}
			// A missing list or a failed load starts a new list.
			if (lastProjectMap == null) {
				lastProjectMap = new ArrayList<>();
			}
			Map<String, Object> project = new HashMap<>();
			project.put("lastproject", getProject().getId());
			lastProjectMap.add(project);
			savePropertiesTransient(lastProjectMap);
		}
		DSStateChecker.get().clear();
		return true;
	}

	public void updateFilepickerSelection(final boolean autoselectFirst) {
		//No Operation by default
	}

	/**
	 * Views added through addExtraView, kept alongside the views held by the base class.
	 */
	protected List<View> mExtraViews = new ArrayList<>();

	public void addExtraView(View view) {
		addView(view);
		mExtraViews.add(view);
	}

	public void removeExtraView(View view) {
		removeView(view, false);
		mExtraViews.remove(view);
	}

	/**
	 * Reads and clears the flag: after setSilentSaveOnExit(true), two pops return true and then
	 * false.
	 */
	public boolean popSilentSaveOnExit() {
		boolean ret = mSilentSaveOnExit;
		mSilentSaveOnExit = false;
		return ret;
	}

	public boolean setSilentSaveOnExit(final boolean silentSaveOnExit) {
		// Returns the value just assigned.
		return mSilentSaveOnExit = silentSaveOnExit;
	}

	/**
	 * Applies to the next preview render only.
	 */
	protected void setPreviewSize(final int x, final int y) {
		mPreviewSize = new Vec2i(x, y);
	}
}
