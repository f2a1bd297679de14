/*
 * Shows the shopping cart screen by building a display model of the current cart off the main
 * thread and handing it to an app-specific view, which reports quantity changes, removals, edits,
 * copies and cart-state events back through callbacks. update copies the cart, builds the model on
 * a dedicated executor and posts the result to the main thread, parking it in mPendingModel when
 * the view does not exist yet; setupCartView applies that parked model once the view is created.
 * scrubForCalculation checks every order on GCD for missing projects, unloadable data or unknown
 * articles and lets the user drop the affected orders or leave. checkProjects runs project checks
 * off the main thread, tries to repair access errors, and reports whether every order passed.
 * release shuts the executor down, after which update and any late results do nothing.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import android.support.design.widget.Snackbar;

import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.DialogMessage;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.sourcemanager.ErrHandlerSettings;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.actions.ShoppingCartAction;
import de.brilaro.cewe.applib.core.modules.AbsCWMWorkspace;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.project.ProjectCheckLog;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CEWECartManager;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.OrderPart;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.model.UtilIssue;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.checkout_steps.ModelHelper;
import de.brilaro.cewe.applib.core.ui.views.future.ComponentFutureManager;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.project.check.issues.base.AccessIssue;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.HandlerFactory;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.concurrent.MoreExecutors;
import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.SingleTaskExecutor;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.log.Log;
import de.brilaro.projectmanager.Project;
import de.brilaro.projectmanager.Scrapers;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.CartScrubResult;
import de.brilaro.shoppingcart.Order;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.Function;
import std.Lang;
import std.Optional;
import std.Result;
import std.annotations.NotInMain;
import std.concurrent.Exec;
import std.concurrent.TaskWithProgress;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.services.Services;

public abstract class UIS_Shoppingcart<UICtrl extends UIController<?>, Act extends  AbsActivityCewe< ? extends AbsApplicationCewe>> extends AbsUISShoppingcart<UICtrl, Act>
{

	/**
	 * Kept for the callbacks and background tasks, which all reach the cart module, workspace and
	 * analytics through this controller.
	 */
	private   UICtrl        mController;
	private   CWWorkspace   mWorkspace;
	private   CEWECartManager    mCartManager;
	private   CWResources        mResources;
	/**
	 * Private executor for model building; its shutdown state, set in release, is the signal
	 * update and its callbacks use to stop.
	 */
	private   ListeningExecutorService mExecutor;
	/**
	 * Model that finished before the view existed; setupCartView applies and clears it, so a
	 * result is never dropped while the view is still being created.
	 */
	private   ModelShoppingCart  mPendingModel;




	public UIS_Shoppingcart(UICtrl controller) throws SwitchingException
	{
		super(controller);
		// Reports this screen to analytics under the runtime subclass name, so each app-specific
		// subclass is tracked separately.
		controller.getCEWE().getModule(CWMAnalytics.class).getAnalytics().setActiveScreen(this.getClass().getSimpleName(), controller.getActivity());
		mCartManager = new CEWECartManager(controller.getCEWE().getModule(AbsCWMWorkspace.class).getWorkspace(), controller.getCEWE().getModule(CWMResources.class).getFactory());
		mWorkspace = controller.getCEWE().getModule(AbsCWMWorkspace.class).getWorkspace();
		mResources = controller.getCEWE().getModule(CWMResources.class).getFactory();
		// The executor must exist before update runs at the end of this constructor, because
		// update submits to it and checks its shutdown state.
		mExecutor = MoreExecutors.listeningDecorator(
				new SingleTaskExecutor(
						new NamedThreadFactory("shoppingCart", Thread.NORM_PRIORITY)));
		this.mController = controller;

		// The view is set up before the first update; if setupCartView has not created the view by
		// the time the model arrives, the model waits in mPendingModel.
		setupCartView();
		update();
	}


	public UIS_Shoppingcart(UICtrl controller, Project link) throws SwitchingException
	{
		// The project argument is ignored; the screen always shows the whole cart.
		this(controller);
	}



	@Override
	public boolean dispatchBackButtonClick()
	{
		Log.d(this.getClass(), "### dispatchBackButtonClick(): ");
		goBackToPriorUIState();
		return true;
	}


	/**
	 * Returns a fresh manager on each call, bound to the cart view when one exists so progress and
	 * errors can attach to it, otherwise only to the controller.
	 */
	public FutureManager getFutureManager()
	{
		FutureManager futureManager;

		if (mViewShoppingCart != null)
		{
			futureManager = new ComponentFutureManager(getController(), mViewShoppingCart);
		}
		else
		{
			futureManager = new ComponentFutureManager(getController());
		}
		return futureManager;
	}


	/**
	 * Returns true only when every entry is ProjectRemoved; an empty list also gives true, since 0
	 * equals its size. With removeIfPresent those orders are removed from the cart even when the
	 * result is false. Example: entries ProjectRemoved, ProjectRemoved, ArticleMissing give a
	 * count of 2 against a size of 3, so false, with two orders already removed.
	 */
	private boolean justRemovedProjects(List<CartScrubResult> result, boolean removeIfPresent)
	{
		boolean cartEmpty = false;

		int cartEmptyCount = 0;
		for (CartScrubResult scrubResult : result)
		{
			if (scrubResult.getState() == CartScrubResult.CartProjectState.ProjectRemoved)
			{
				if (removeIfPresent)
				{
					ModelHelper.removeOrder(scrubResult.getOrder(), mController);
				}
				cartEmptyCount++;
			}
		}

		if (cartEmptyCount == result.size())
		{
			cartEmpty = true;
		}

		return cartEmpty;
	}


	/**
	 * Must run on the main thread; it reads the cart there and builds the model in the background.
	 */
	public void update()
	{
		checkThread();
		// The background task gets a snapshot, so cart edits made meanwhile on the main thread
		// cannot change the model while it is built.
		final Cart copy = new Cart(mController.getCEWE().getModule(CWMCart.class).getCartmanager().getCart()); // work on a copy

		// After release the executor rejects work, so this returns before showWait would leave a
		// spinner that nothing clears.
		if (mExecutor.isShutdown())
		{
			LoggerFactory.getLogger(getClass()).warn("cannot update, already shutdown");
			return;
		}

		if (mViewShoppingCart != null)
		{
			mViewShoppingCart.showWait();
		}

		ListenableFuture<ModelShoppingCart> future =
				mExecutor
						.submit(new Callable<ModelShoppingCart>()
						{
							@Override
							public ModelShoppingCart call() throws Exception
							{
								return ModelHelper.createModel(copy, mController, mCartManager, mWorkspace);
							}
						});
		future.addCallback(new PostFutureCallback<ModelShoppingCart>()
		{
			@Override
			protected void onCancelled(ModelShoppingCart value) {
				super.onCancelled(value);
			}

			@Override
			protected void onCompleted(ModelShoppingCart result)
			{
				// The model is applied on the main handler; the second shutdown check covers a
				// release that happened while the model was being built.
				HandlerFactory.getInstance().getDefaultHandler().post(() -> {
					if (mExecutor.isShutdown())
					{
						return;
					}
					if (mViewShoppingCart == null)
					{
						mPendingModel = result;
						return;
					}
					mViewShoppingCart.setModel(result);
				});
			}


			@Override
			protected void onFailed(final Throwable t)
			{
				// A DSErr of type ResourceNotFound makes update start over at once; any other
				// failure is logged and shown in a dialog whose first action retries update and
				// whose second leaves the screen.
				Lang.matchTrace(t,
						Lang.unmatched(trace -> {
							HandlerFactory.getInstance().getDefaultHandler().post(new Runnable()
							{
								@Override
								public void run()
								{
									final Logger log = LoggerFactory.getLogger(this.getClass());
									log.error("failed in expresscheckout", t);
									//noinspection Convert2Lambda
									DefaultFutureManager.showExceptionDialog(getController(), t, new Runnable()
									{
										@Override
										public void run()
										{
											update();
										}
									}, new Runnable()
									{
										@Override
										public void run()
										{
											goBackToPriorUIState();
										}
									}, null);
								}
							});
							return Result.none();
						}),
						Lang.is(DSErr.class, DSErr.DSErrType.ResourceNotFound, missing -> {
							update();
							return Result.none();
						})
				);

			}
		});
	}


	/**
	 * Compares the calling thread with the main looper's thread and throws on any other thread.
	 */
	private void checkThread()
	{
		if (Thread.currentThread()!=android.os.Looper.getMainLooper().getThread())
			throw new IllegalStateException("must get called from the ui-thread");
	}


	/* scrubs cart and only continues if the user wants
	 * -> only then a new calculation is started
	 */
	public void scrubForCalculation()
	{
		// A scrub failure is logged and leaves the screen instead of showing the cart.
		getFutureManager().prepare(scrubCartForCalculation()).setThrowableInterceptor(new FutureManager.FailedFutureInterceptor()
		{
			@Override
			public boolean intercept(ListenableFuture<?> result, Throwable t)
			{
				LoggerFactory.getLogger(this.getClass()).error("failed to scrub", t);
				goBackToPriorUIState();
				return false;
			}
		}).backtrace()
				.attach()
				.addCallback(new PostFutureCallback<List<CartScrubResult>>()
				{
					@Override
					protected void onCompleted(final List<CartScrubResult> result)
					{
						// No findings means the cart is usable as it is, so the model is simply
						// rebuilt.
						if (result.size() == 0)
						{
							update();
						}
						else
						{
							// If every finding is a missing project, those orders are removed
							// without asking and the cart is refreshed.
							if (justRemovedProjects(result, true))
							{
								update();
								return;
							}

							// Mixed findings are listed for the user, who either drops all listed
							// orders or leaves the screen.
							String issueCr = getRString(R.string.cart_question_remove_broken_projects, toMsg(result));

							DialogBuilderFactory.showYesNoDialog(getContext(), null, TextRes.from(issueCr), new OnClickListener()
							{
								@Override
								public void onClick(Dialog dialog)
								{
									dialog.dismiss();
									for (CartScrubResult r : result)
									{
										// Each order in the findings is removed, including any
										// already removed by justRemovedProjects just above.
										ModelHelper.removeOrder(r.getOrder(), mController);
									}
									// Scrubs again after removal, so the cycle repeats until the
									// cart comes back clean, holds only missing projects, or the
									// user declines.
									scrubForCalculation();
								}
							}, new OnClickListener()
							{
								@Override
								public void onClick(Dialog dialog)
								{
									dialog.dismiss();
									goBackToPriorUIState();
								}
							}).show();
						}

					}


					// Builds the dialog text: two blank lines, then one line per finding with its
					// first info string, or, when there is none, the content id plus " reason: "
					// and the state.
					private String toMsg(List<CartScrubResult> result)
					{
						StringBuilder b = new StringBuilder();
						b.append("\n\n");
						for (CartScrubResult r : result)
						{
							if (r.getInfo().size() > 0 && r.getInfo().get(0) != null)
							{
								b.append(r.getInfo().get(0));
							}
							else
							{
								b.append(r.getOrder().getContentId());
								b.append(" reason: ");
								b.append(r.getState());
							}
							b.append("\n");
						}
						return b.toString();
					}
				});
	}


	private void setupCartView()
	{
		// The view needs the permission service, so creation runs through Services.runOnce with
		// it.
		Services.runOnce(mController, ServicePermissions.class, permissions -> {
			setupCartView(permissions);
		});
	}
	private void setupCartView(ServicePermissions<? extends AbsActivityCewe> permissions)
	{

		mViewShoppingCart = createViewShoppingCart(mController, permissions, mResources, mCartManager, getFutureManager(), mWorkspace);

		mViewShoppingCart.setProjectActionCallback(new ProjectActionCallback()
		{
			@Override
			public void onQuantityChange(ModelProject project, int quantity)
			{
				// The changed order is replaced in the live cart before the model is rebuilt from
				// it.
				setOrderCount(project.getCartOrder(), quantity);
				update();
			}


			@Override
			public void onOrderRemove(final ModelProject order)
			{
				// Quantity 1 picks the single-item wording of the plural resource.
				String strCax = getContext().getResources().getQuantityString(R.plurals.cart_confirm_delete_x_product, 1);
				Log.d(this.getClass(), "### isDisappearing(): " + isDisappearingOrDisappeared());
				// No dialog is opened while the screen is leaving.
				if (isDisappearingOrDisappeared())
				{
					return;
				}
				// The controller stays disabled while the dialog is open; the dismiss listener
				// re-enables it for both buttons, and setCancelable(false) leaves the buttons as
				// the only way out.
				mController.setEnabled(false);
				Dlg.buildMessage(getContext())
						.setMessage(strCax)
						.addButtonCancel(new OnClickListener()
						{
							@Override
							public void onClick(Dialog dialog)
							{
								dialog.dismiss();
							}
						})
						.addButtonYes(new OnClickListener()
						{
							@Override
							public void onClick(Dialog dialog)
							{
								dialog.dismiss();
								ModelHelper.removeOrder(order.getCartOrder(), mController);
								getController().getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventShoppingCart(ShoppingCartAction.SCREMOVE);
								update();
							}
						})
						.setOnDismissListener(new Dialog.ListenerOnDismiss<DialogMessage>()
						{
							@Override
							public void onDismiss(DialogMessage dialog, boolean canceled)
							{
								mController.setEnabled(true);
							}
						})
						.setCancelable(false)
						.create()
						.show();
			}


			@Override
			public void onOrderEdit(ModelProject order)
			{
				// Opens the project by the last segment of the DTId in its summary; assertOk means
				// a summary without that id fails here.
				openWorkspaceProject(mWorkspace, order.getProjectSummary().get(DTId.class).assertOk().get().getLastSegment());
			}


			@Override
			public void onAddRecipient(final ModelProject order)
			{
				// Copies the project in the background; on success the copy opens in the postcard
				// screen and an indefinite snackbar confirms it until OK is tapped. On failure
				// nothing further is shown.
				TaskWithProgress<CWProject, Float> clone = TaskWithProgress.create(Exec.inBackground(), Float.class, context -> {
					return (Result) mWorkspace.createCopy(order.getProjectId());
				});
				clone.whenDone(Exec.inMain(), result -> {
					if (result.isOk())
					{
						final CWProject postcard = result.get();
						UIStates.UIDirection forward = UIStates.UIDirection.Forward;
						ProjectSpecifics.switchToUISPostcard(forward, mController, "open cloned postcard", postcard, false, true);
						Snackbar snackbar = Snackbar.make(mController.getContentView(), getContext().getString(R.string.online_projects_queue_job_clone_success), Snackbar.LENGTH_INDEFINITE);
						snackbar.setAction(R.string.button_ok, view -> snackbar.dismiss());
						snackbar.show();
					}
					return Result.none();
				});
				Dlg.showTask(getContext(), Optional.none(), ViewProgressTaskList.TaskType.NOT_CANCELABLE, clone);
			}


			@Override
			public void onProjectDuplicate(final ModelProject order)
			{
				// Like onAddRecipient, but the copy is renamed with the copy-of string in a data
				// source transaction and opened with switchToUIS; an error from copying or
				// renaming ends the task with that error.
				TaskWithProgress<CWProject, Float> clone = TaskWithProgress.create(Exec.inBackground(), Float.class, context -> {
					Result<? extends CWProject, DSErr> res = mWorkspace.createCopy(order.getProjectId());
					if(res.hasErr())
					{
						return Result.err(res.getErr());
					}

					String name = getContext().getString(R.string.pm_copy_of, res.get().getDisplayName());
					Result tRes = DS.executeTransaction(res.get().getData(), DataSource.IsolationLevel.Default, t -> {
						return Scrapers.writeProjectName(t, name);
					});
					if(tRes.hasErr())
					{
						return Result.err((DSErr) tRes.getErr());
					}

					return (Result) res;
				});
				clone.whenDone(Exec.inMain(), result -> {
					if (result.isOk())
					{
						final CWProject postcard = result.get();
						UIStates.UIDirection forward = UIStates.UIDirection.Forward;
						ProjectSpecifics.switchToUIS(forward, mController, "open cloned postcard", postcard, false);
						Snackbar snackbar = Snackbar.make(mController.getContentView(), getContext().getString(R.string.online_projects_queue_job_clone_success), Snackbar.LENGTH_INDEFINITE);
						snackbar.setAction(R.string.button_ok, view -> snackbar.dismiss());
						snackbar.show();
					}
					return Result.none();
				});
				Dlg.showTask(getContext(), Optional.none(), ViewProgressTaskList.TaskType.NOT_CANCELABLE, clone);
			}
		});

		mViewShoppingCart.setCartStateCallback(new CartStateCallback()
		{
			@Override
			public void onCalculationFailed()
			{
				// A failed calculation leaves the screen rather than showing a partial cart.
				goBackToPriorUIState();
			}


			@Override
			public void onCartChangedAfterRecommendation()
			{
				update();
			}


			@Override
			public void onCartCalculated(CartOrderpartsCalculations calculations)
			{

			}


			@Override
			public void onCartEmpty()
			{
				// The list is cleared first; the dialog then returns to the start screen on any
				// dismiss, including its only button.
				mViewShoppingCart.removeAllViews();

				DialogBuilderFactory.getInstance()
						.newDialogBuilderMessage(getContext())
						.setMessage(R.string.sc_cartisempty)
						.addButton(R.string.tostartscreen, new OnClickListener()
						{
							@Override
							public void onClick(Dialog dialog)
							{
								dialog.dismiss();
							}
						})
						.setOnDismissListener(new Dialog.ListenerOnDismiss<DialogMessage>()
						{
							@Override
							public void onDismiss(DialogMessage dialog, boolean canceled)
							{
								ProjectSpecifics.switchToUISStart(UIStates.UIDirection.Backward, getController());
							}
						})
						.create()
						.show();
			}
		});
		// Any model that arrived before the view existed is applied right after the view is
		// installed.
		setContentView(mViewShoppingCart);
		if (mPendingModel != null)
		{
			mViewShoppingCart.setModel(mPendingModel);
			mPendingModel = null;
		}

	}


	/**
	 * Changes a quantity by removing the order and adding a new Order with the same ids and the
	 * new count. The new order is added only when removeOrder hands back the same instance;
	 * otherwise null is returned. Unlike update, this uses the cart from the cart manager without
	 * wrapping it in a new Cart. A failed commit is only logged and newOrder is still returned.
	 */
	private Order setOrderCount(Order orderOrig, int newCount)
	{
		if (orderOrig == null)
		{
			throw new IllegalArgumentException("null order not allowed");
		}

		Cart cart = mController.getCEWE().getModule(CWMCart.class).getCartmanager().getCart();
		final Order order = ModelHelper.removeOrder(orderOrig, mController);
		if (orderOrig == order && order != null)
		{
			final Order newOrder = new Order(order.getId(), order.getContentId(), newCount);
			cart.getOrders().add(newOrder);
			try
			{
				cart.commit();
			}
			catch (IOException e)
			{
				Log.d(this.getClass(), e.getMessage());
			}
			return newOrder;
		}

		return null;
	}


	@Override
	protected void release()
	{
		super.release();
		// Shutting the executor down also stops results still in flight from reaching the view.
		mExecutor.shutdown();
		if (mViewShoppingCart != null)
			mViewShoppingCart.destroy();
	}


	@Override
	@NotInMain
	protected boolean checkProjects(ProgressCallback<Float> cb) throws InterruptedException
	{
		// The model is built from a snapshot so the checks see one consistent order list.
		final Cart cart = new Cart(mController.getCEWE().getModule(CWMCart.class).getCartmanager().getCart()); //copy over defensively
		ModelShoppingCart model = null;

		try
		{
			model = ModelHelper.createModel(cart, mController, mCartManager, mWorkspace);

		}
		catch (ExecutionException | EntityNotFoundException e)
		{
			throw new RuntimeException(e);
		}

		// check each project if already / still ok or check it
		for (Order order : model.getCartState().getOrders().keySet())
		{
			// Projects the check log already marks as fine are skipped, so repeated calls only
			// check new or changed ones.
			if (!ProjectCheckLog.getInstance().isStillOk(order.getContentId()))
			{
				final String contentId = order.getContentId();
				CWProject project = mController.getWorkspace().load(contentId).get();
				List<Issue> issues = project.check(cb, null);
				List<Issue> crits = Collections.filter(issues, UtilIssue::isCriticalIssue);
				boolean allAccessDenied = Collections.all(crits, UtilIssue::isIssueAccessDeniedError);
				// && binds tighter than ||: the check fails when there are critical issues not all
				// of the access-denied kind, or when repairing access fails. With no critical
				// issues the repair loop has nothing to do and returns true, so the project is
				// marked OK; when some issue is not an access error the short-circuit keeps
				// tryFixAccessDeniedIssues from casting it.
				if (!crits.isEmpty() && !allAccessDenied || !tryFixAccessDeniedIssues(crits))
				{
					// Shows the issues; the callback stores the shown issues under "showIssues" in
					// transient storage and opens the project so they can be fixed.
					ProjectSpecifics.showProjectIssues(mController, project, issues, shownIssues -> {
						getTransientStorage().put("showIssues", shownIssues);
						openWorkspaceProject(mWorkspace, contentId);
					}, null, null);
					ProjectCheckLog.getInstance().setNotOk(project.getId());
					// Returns at the first failing project, so later orders stay unchecked until
					// the next call.
					return false;
				}
				else
				{
					ProjectCheckLog.getInstance().setOk(project.getId());
				}
			}
		}
		return true;
	}


	/**
	 * Expects only access issues, because each is cast to AccessIssue. Each data source is
	 * re-fetched with path search and the cache disabled; await blocks, so this must run off the
	 * main thread. Returns false at the first failure.
	 */
	private boolean tryFixAccessDeniedIssues(List<Issue> crits)
	{
		for (Issue issue : crits)
		{
			Id dataSourceId = ((AccessIssue) issue).getDataSourceId();
			ErrHandlerSettings settings = new ErrHandlerSettings();
			settings.disableSearchForAlternativePath();
			settings.disableDTOCache();
			if (SM.ensureDTO(mController, dataSourceId, settings).await().hasErr())
			{
				return false;
			}
		}
		return true;
	}


	/**
	 * Runs on GCD, off the ui thread. One order can yield several entries, e.g. ProjectDamaged and
	 * then ArticleMissing. A single order can therefore make justRemovedProjects report false.
	 */
	protected ListenableFuture<List<CartScrubResult>> scrubCartForCalculation()
	{
		return GCD.submit("scrub calc", new Callable<List<CartScrubResult>>()
		{
			@Override
			public List<CartScrubResult> call() throws Exception
			{

				final Cart cart = new Cart(mController.getCEWE().getModule(CWMCart.class).getCartmanager().getCart()); //copy over defensively
				ModelShoppingCart model = ModelHelper.createModel(cart, mController, mCartManager, mWorkspace);

				List<CartScrubResult> result = new ArrayList<CartScrubResult>();
				for (Order order : model.getCartState().getOrders().keySet())
				{
					cart.getOrders().clear();
					cart.getOrders().add(order);
					String projectInfo = null;
					// check if the project is present
					try
					{
						// A missing project goes straight to ProjectRemoved and skips the article
						// check.
						if (mWorkspace.has(order.getContentId()).get() == false)
						{
							LoggerFactory.getLogger(this.getClass()).warn("the project is missing " + order);
							result.add(new CartScrubResult(order, CartScrubResult.CartProjectState.ProjectRemoved, projectInfo));
							continue;
						}

						// Exceptions other than ValidationException from has or load escape call
						// and fail the future, which scrubForCalculation answers by leaving the
						// screen.
						CWProject project = (CWProject) mWorkspace.load(order.getContentId()).get();
						projectInfo = project.getDisplayName();
						if (project != null && project.getData() != null)
						{
							// everything fine
						}
						else
						{
							throw new ProjectDocument.ValidationException("nothing loaded");
						}
					}
					catch (ProjectDocument.ValidationException e)
					{
						LoggerFactory.getLogger(this.getClass()).warn("not able to scrubForCalculation " + order, e);
						result.add(new CartScrubResult(order, CartScrubResult.CartProjectState.ProjectDamaged, projectInfo));
					}

					// check if we have every article
					try
					{
						// Each order part's article id must be known either as an article or as an
						// addon; any exception here, including the one thrown for an unknown id,
						// records ArticleMissing.
						for (OrderPart orderPart : (List<OrderPart>) (List) model.getCartState().getOrders().get(order))
						{
							int articleId = orderPart.getArticleId();
							if (!mResources.getArticleProvider().hasArticle(articleId) && !mResources.getArticleProvider().hasAddon(articleId))
							{
								throw new RuntimeException("the project " + order.getContentId() + " refers to the missing article or addon " + articleId);
							}
						}
					}
					catch (Exception e)
					{
						LoggerFactory.getLogger(this.getClass()).warn("not able to scrubForCalculation " + order, e);
						result.add(new CartScrubResult(order, CartScrubResult.CartProjectState.ArticleMissing, projectInfo));
					}

				}

				return result;
			}
		});
	}


	/*
     *
     * creates the app specific shopping cart view
     */
	abstract protected AbsViewShoppingCart createViewShoppingCart(UICtrl mController, ServicePermissions<? extends AbsActivityCewe> permissions, CWResources mResources, CEWECartManager mCartManager, FutureManager futureManager, CWWorkspace mWorkspace);

}
