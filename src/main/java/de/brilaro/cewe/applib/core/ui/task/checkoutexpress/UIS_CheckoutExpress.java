/*
 * Runs the express checkout screen: it creates an ExpressCheckout model and a
 * ViewExpressCheckoutParent view, then wires listeners so that each talks to the other through
 * this state. The model reports background work, model changes, failures and login needs, and the
 * screen answers by toggling the wait overlay, pushing the model into the view, and showing error
 * or login dialogs. update() refreshes the checkout and is called on each appearance, after login,
 * on error retry and on a view request. A buy click can first check the upload size over mobile
 * data, then reports analytics and switches forward to fulfillment. Release destroys the model and
 * closes any open login dialog.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress;

import android.view.Menu;
import android.view.MenuItem;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.actions.OrderAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CEWECartManager;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.DialogLogin;
import de.brilaro.cewe.applib.core.ui.task.startscreen.UtilStartscreenNew;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.log.Log;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.Order;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

import std.Result;

public class UIS_CheckoutExpress<UICtrl extends UIController<?>, Act extends AbsActivityCewe<? extends AbsApplicationCewe>>
		extends AbsUISCheckoutExpress<UICtrl, Act>
{

	/**
	 * Created in the constructor, refreshed through update() and destroyed in release().
	 */
	private ExpressCheckout	mExpressCheckout;

	private ViewExpressCheckoutParent	mViewExpressCheckoutParent;

	public UIS_CheckoutExpress(UICtrl controller, boolean reEnterSameScreen) throws SwitchingException
	{
		super(controller);
		controller.getCEWE().getModule(CWMAnalytics.class).getAnalytics()
				.setActiveScreen(getClass().getSimpleName(), controller.getActivity());

		/*
		 * clear for later use
		 */
		UtilStartscreenNew.clearSavedStartScreenSelectionState(getContext());

		// The action bar callbacks read mViewExpressCheckoutParent only when they run, so they
		// rely on the field assigned a few lines below being set before any click or menu
		// creation.
		restoreActionBar();

		mExpressCheckout = new ExpressCheckout(controller, getCEWE());
		// reEnterSameScreen is true only when this screen restarts itself through
		// reenterExpressCheckout below.
		mViewExpressCheckoutParent = new ViewExpressCheckoutParent(controller, mExpressCheckout, reEnterSameScreen);

		mViewExpressCheckoutParent.getViewExpressCheckout().setOnBuyNowClickListener(new
				ViewExpressCheckout.BuyListener()
		{
			@Override
			public void onBuyNow(final CartOrderpartsCalculations calculatedCart)
			{
				// test ob über mobile verbindung hochgeladen wird
				if(UtilsAndroid.isConnectedMobile(mContext))
				{
					// The upload size is computed only on a mobile connection; any other
					// connection orders at once in the else branch.
					getController().getFutureManager()
							.prepare(mExpressCheckout.getMegaBytesToUpload(calculatedCart.getOriginalCart()))
							.setMessageObject(getRString(R.string.checkout_calculate_upload))
							.attach()
							.addCallback(new PostFutureCallback<CEWECartManager.FileSizeUploadInfo>()
					{
						@Override
						protected void onCompleted(CEWECartManager.FileSizeUploadInfo futureResult)
						{
							// A null result or a total of 10.0 or less orders directly; for
							// example 12.5 shows the confirmation dialog, while exactly 10.0 does
							// not.
							if(futureResult != null && futureResult.totalSize > 10.0f)
							{
								String messageText = getRString(R.string.error_only_mobile);

								Dlg.buildMessage(getContext())
										.setTitle(R.string.message_title_hint)
										.setMessage(messageText)
										.addButton(R.string.dialog_result_btn, new OnClickListener()
										{
											@Override
											public void onClick(Dialog dialog)
											{
												dialog.dismiss();
												orderNow(calculatedCart);
											}
										})
										.addButtonCancel(new OnClickListener()
										{
											@Override
											public void onClick(Dialog dialog)
											{
												// Cancelling places no order and re-enables the buy
												// button so the user can try again.
												mViewExpressCheckoutParent.enableBtnBuy();
												dialog.dismiss();
											}
										})
										.setCancelable(false).create().show();

							}
							else
							{
								orderNow(calculatedCart);
							}
						}
					});
				}
				else
				{
					orderNow(calculatedCart);
				}
			}
		});

		mViewExpressCheckoutParent.getViewExpressCheckout().setListener(new ViewExpressCheckout.ViewExpressCheckoutListener()
		{
			@Override
			public void onActionBarNeedsReset()
			{
				restoreActionBar();
			}

			@Override
			public void onUpdate()
			{
				mExpressCheckout.update();
			}

			@Override
			public void onCancelLogin()
			{
				dispatchBackButtonClick();
			}

			@Override
			public void reenterExpressCheckout()
			{
				/*
				Restart current screen
				 */
				setGoingForward(new OnSwitchState()
				{
					@Override
					public AbsUserInterfaceState switchState() throws SwitchingException
					{
						// Builds a fresh instance of this screen with reEnterSameScreen set to
						// true, so the checkout starts over.
						return new UIS_CheckoutExpress(getController(), true);
					}
				});
			}
		});


		mExpressCheckout.setExpressCheckoutListener(new ExpressCheckoutListener()
		{
			// Cleared when a background task starts and set on failure, so that
			// onStopBackgroundTask does not hide the wait overlay a second time after onFailed has
			// handled it.
			private Throwable	mLastFailure;

			@Override
			public void onCriticalFail(Throwable e)
			{
				Log.e(getClass(), e);
				// A critical failure is only logged and then leaves the screen, with no dialog
				// shown.
				goBackToPriorUIState();
			}

			@Override
			public void onStartBackgroundTask()
			{
				mLastFailure = null;
				mViewExpressCheckoutParent.showWait();
			}

			@Override
			public void onCheckoutChanged(ModelExpressCheckout checkout)
			{
				mViewExpressCheckoutParent.getViewExpressCheckout().setModel(checkout);
			}

			@Override
			public void onStopBackgroundTask()
			{
				// The overlay is hidden only when no failure has happened since the task started
				// and the checkout view also allows it.
				if(mLastFailure == null && mViewExpressCheckoutParent.getViewExpressCheckout().canHideWait())
				{
					mViewExpressCheckoutParent.hideWait();
				}
			}

			@Override
			public void onFailed(Throwable failure)
			{
				mLastFailure = failure;
				mViewExpressCheckoutParent.hideWait();

				Logger log = LoggerFactory.getLogger(getClass());
				log.error("failed in expresscheckout", failure);

				// The first callback runs update() again and the second returns to the prior
				// state.
				DefaultFutureManager
						.showExceptionDialog(getController(), failure, new Runnable()
								{
									@Override
									public void run()
									{
										mExpressCheckout.update();
									}
								},
								new Runnable()
								{
									@Override
									public void run()
									{
										goBackToPriorUIState();
									}
								}, null);
			}

			@Override
			public void onNeedLogin()
			{
				DialogLogin.show(getController(), new DialogLogin.ListenerLogin()
				{
					@Override
					public void onCancel()
					{
						// User has abrupted UIS_Checkout to login so cancel order by moving one step back
						dispatchBackButtonClick();
					}

					@Override
					public void onLoggedIn()
					{
						getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventOrder(OrderAction.LOGIN_SUCCESSFUL);
						mExpressCheckout.update();
					}

					@Override
					public void onLoggedOut()
					{
						// User already logged in and has chosen to log off so abort ordering process
						dispatchBackButtonClick();
					}

					@Override
					public void onRegisteredAndLoggedIn()
					{
						mExpressCheckout.update();
					}
				});
				// Logged after the dialog is shown; LOGIN_SUCCESSFUL is logged only on a normal
				// login, not after registration.
				getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventOrder(OrderAction.LOGIN_STARTED);
			}
		});
		// The view is set only after all listeners are wired, so no model callback can reach an
		// unconfigured view.
		setContentView(mViewExpressCheckoutParent);
		getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventOrder(OrderAction.STARTED);
	}

	private void restoreActionBar()
	{
		Log.w(getClass(), "Setting ActionBarCustomViewTitle from UIS_CheckoutExpress! (Title: "
				+ getRString(R.string.nav_checkout) + ")");

		// Clearing and applying first drops any earlier configuration; the method also runs again
		// whenever the view asks for an action bar reset.
		getActionbarConfigurator()
				// reset
				.clear()
				.apply();

		getActionbarConfigurator()
				.setHierarchyUpAction(R.string.nav_checkout, new StandardActionbarConfigurator.OnMenuItemClicked()
				{
					@Override
					public void onMenuItemClicked(MenuItem item)
					{
						goBackUpAction();
					}
				})
				.setActionbarMenu(R.menu.main_activity_actions_next_arrow)
				.addAction(R.id.action_next_arrow, new StandardActionbarConfigurator.OnMenuItemClicked()
				{
					@Override
					public void onMenuItemClicked(MenuItem item)
					{
						mViewExpressCheckoutParent.scrollDown();
					}
				})
				.apply();

		// When the menu is built, its next-arrow item is handed to the view so the view can
		// control it while scrolling.
		getActionbarConfigurator().setListenerOnCreateOptionsMenu(new StandardActionbarConfigurator
				.ListenerOnCreateOptionsMenu()
		{
			@Override
			public void onCreateOptionsMenu(Menu menu)
			{
				MenuItem item = menu.findItem(R.id.action_next_arrow);
				mViewExpressCheckoutParent.setScrollDownArrow(item);
			}
		});
	}

	@Override
	protected boolean releasePriorStateChange(Runnable continueStateChange)
	{
		// Returns false without ever running continueStateChange.
		return false;
	}

	private void orderNow(CartOrderpartsCalculations calculations)
	{
		// report each ordered project to analytics
		List<Order> listOrder = calculations.getOriginalCart().getOrders();

		for(Order order : listOrder)
		{
			String documentId = order.getContentId();

			// Each order's project is loaded by its content id, and only projects that load
			// successfully produce an analytics event.
			getController().getWorkspace()
					.load(documentId)
					.ifOk(project ->
					{
						getController().getCEWE().getModule(CWMAnalytics.class)
								.getAnalytics()
								.eventOrderProject(getController().getCEWE().getModule(CWMResources
										.class).getFactory(), project);
						return Result.none();
					});
		}

		// wait animation einschalten
		mViewExpressCheckoutParent.showWait();
		// The wait overlay stays visible while the screen switches forward to fulfillment with the
		// calculated cart.
		ProjectSpecifics.switchToUISFulfillment(UIStates.UIDirection.Forward, getController(), "Coming from " +
				"CheckoutExpress", calculations);

	}

	@Override
	protected void onAppear()
	{
		super.onAppear();
		// Refreshes the checkout each time the screen appears, not only the first time.
		mExpressCheckout.update();
	}


	@Override
	protected void release()
	{
		// The model is destroyed and the login closed before the superclass release runs.
		mExpressCheckout.destroy();
		// the login asked for this checkout goes with it (e.g. when it is left with up)
		DialogLogin.close();
		super.release();
	}

	@Override
	public void activityOnPause()
	{
		super.activityOnPause();
		// Guarded because pause can arrive while the view field is still unset.
		if(mViewExpressCheckoutParent != null)
		{
			mViewExpressCheckoutParent.onPause();
		}
	}

	@Override
	public String getName()
	{
		return "ExpressCheckout";
	}
}
