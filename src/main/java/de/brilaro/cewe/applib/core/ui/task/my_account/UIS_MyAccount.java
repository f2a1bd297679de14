/*
 * Account-settings screen that first makes sure the user is logged in, then shows an overview of
 * account actions and opens one detail page per action inside a fragment-like container. A
 * two-value state drives navigation: choosing an overview entry maps its id to a DetailPage,
 * builds that page and pushes it forward. On phones, going back returns to the overview, and from
 * the overview it leaves the screen. In the tablet layout the state starts at DETAILS with a
 * greeting page, and going back never returns to CATEGORIES. DetailPage also decides which actions
 * are offered, and a shared helper enables a form's save button only while every field has text.
 */
package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.views.scrollviews.FixedScrollView;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.form.ButtonWithLoadingIndicator;
import de.brilaro.cewe.applib.core.ui.form.TextInputWithHint;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.DialogLogin;
import de.brilaro.cewe.applib.core.ui.views.ViewActionbarCustomSC;
import de.brilaro.cewe.applib.core.ui.views.ViewContainerFragmentLike;
import de.brilaro.cewe.applib.core.ui.views.ViewPercentContentHor;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.log.Log;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

public class UIS_MyAccount<UICtrl extends UIController<?>, Activity extends WDYActivity> extends AbsUIS<UICtrl, Activity>
{
	/**
	 * CATEGORIES while the phone overview is the visible page; DETAILS while a detail or greeting
	 * page is shown.
	 */
	private CurrentState                  mCurrentState;
	private XTCIService                   mXtciService;
	private ViewContainerFragmentLike mMainLayout;

	private enum CurrentState
	{
		CATEGORIES,
		DETAILS
	}

	/**
	 * fromId maps an id to values()[id], so the order of these constants decides which page an id
	 * opens.
	 */
	enum DetailPage
	{
		PASSWORD(R.string.my_account_overview_change_password),
		EMAIL(R.string.my_account_overview_change_email),
		BILLING(R.string.my_account_overview_change_billing_address),
		NEWSLETTER(R.string.my_account_overview_newsletter_and_notifications),
		FILIAL(R.string.my_account_overview_change_last_shop),
		DELETE_PAYMENT_DATA(R.string.my_account_delete_payment_data_title),
		DELETE(R.string.my_account_overview_delete_account),
		LOGOUT(R.string.my_account_overview_logout),
		;

		/**
		 * Used as the action bar title when this page is opened.
		 */
		int stringRes;

		DetailPage(int stringRes)
		{
			this.stringRes = stringRes;
		}

		/**
		 * With the eight constants, id 2 gives BILLING, while -1 or 8 give null.
		 */
		static DetailPage fromId(int id)
		{
			if(id < 0 || id >= DetailPage.values().length)
			{
				return null;
			}

			return DetailPage.values()[id];
		}

		/**
		 * Offered only when point-of-sales delivery is listed; a missing entity counts as not
		 * offered.
		 */
		static boolean isSelectFilialValid(ArticleProvider articleProvider)
		{
			try
			{
				return articleProvider.getDeliveryTypes().contains(DeliveryType.POINT_OF_SALES);

			}
			catch(EntityNotFoundException e)
			{
				//ignore
			}
			return false;
		}

		/**
		 * Runs the partner check on a forked task while the calling thread waits for its signal.
		 * The result is true only for accounts that are not SSO partners. An XTCI failure leaves
		 * false, which hides the delete entry.
		 */
		static boolean isDeleteAccountValid(XTCIService xtci)
		{

			AtomicBoolean id = new AtomicBoolean(false);
			final SimpleCondition findPoint = new SimpleCondition();
			Forked.fork(() -> {
				try
				{
					id.set(!UtilMyAccount.isSSOPartner(xtci));
				}
				catch(XTCIException | XTCIServiceException e)
				{
					//ignore
				}
				// Signalled after the try/catch, so the waiting thread is released whether or not
				// the caught exceptions occur.
				findPoint.signal();
			});

			findPoint.awaitUninterruptibly();

			return id.get();
		}

		/**
		 * Keeps enum order. NEWSLETTER is dropped when the resource flag disables newsletter
		 * checkboxes; FILIAL and DELETE depend on the checks above; every other page is kept. The
		 * DELETE check makes the caller wait for a service call.
		 */
		static List<DetailPage> getValidValues(UIController controller)
		{
			XTCIService xtciService = controller.getCEWE().getModule(CWMXTCIService.class).getXTCI();
			CWMResources cwmResources = controller.getCEWE().getModule(CWMResources.class);
			ArticleProvider articleProvider = cwmResources.getFactory().getArticleProvider();

			List<DetailPage> sites = Collections.asList(DetailPage.values());
			sites = Collections.filter(sites, t -> {
				switch(t)
				{
					case NEWSLETTER:
						return !controller.getContext().getResources().getBoolean(R.bool.disable_newsletter_checkboxes);
					case FILIAL:
						return isSelectFilialValid(articleProvider);
					case DELETE:
						return isDeleteAccountValid(xtciService);
				}

				return true;
			});
			return sites;
		}
	}

	/**
	 * Reports the screen to analytics, starts in CATEGORIES, and then either asks for login or
	 * builds the overview at once.
	 */
	public UIS_MyAccount(final UICtrl controller, String name, View... extraViews) throws SwitchingException
	{
		super(controller, name, extraViews);
		controller.getCEWE().getModule(CWMAnalytics.class).getAnalytics()
				.setActiveScreen(this.getClass().getSimpleName(), controller.getActivity());

		mCurrentState = CurrentState.CATEGORIES;

		setBackgroundColor(Color.WHITE, false);

		mXtciService = controller.getCEWE().getModule(CWMXTCIService.class).getXTCI();
		mMainLayout = new ViewContainerFragmentLike(getContext(), controller);
		mMainLayout.setScrollContainer(true);
		addView(mMainLayout);

		setupActionBar(controller, R.string.nav_account);

		if(!mXtciService.isLoggedIn())
		{
			createLoginDialog();
		}
		else
		{
			switchToFirstView();
		}
	}

	/**
	 * Cancel or logout in the dialog leaves through the back handling; a login or a registration
	 * builds the overview.
	 */
	private void createLoginDialog()
	{
		DialogLogin.show(mController, new DialogLogin.ListenerLogin()
		{

			@Override
			public void onCancel()
			{
				// With the state still CATEGORIES, switchToPreviousSubView returns false, so this
				// leaves the screen.
				dispatchBackButtonClick();
			}

			@Override
			public void onLoggedIn()
			{
				switchToFirstView();
			}

			@Override
			public void onLoggedOut()
			{
				dispatchBackButtonClick();
			}

			@Override
			public void onRegisteredAndLoggedIn()
			{
				switchToFirstView();
			}


		});
	}

	/**
	 * In the tablet layout the overview stays as the main view, and the greeting is pushed into
	 * the detail area with the state set to DETAILS.
	 */
	private void switchToFirstView()
	{
		mMainLayout.addMainView(createMainPage());
		setupActionBar(mController, R.string.nav_account);
		if(mMainLayout.isTabletView())
		{
			mCurrentState = CurrentState.DETAILS;
			switchToGreeting(UIStates.UIDirection.Forward);
		}
	}

	/**
	 * Rebuilt on every page change so the title follows the current page; apply() commits the
	 * title, custom view and layout flag.
	 */
	private void setupActionBar(UICtrl controller, int stringRes)
	{
		UIController.CWActionbarConfigurator actionbarConfigurator = getActionbarConfigurator();
		Log.w(getClass(), "Setting ActionBarCustomViewTitle from UIS_MyAccount! (Title: " + getRString(stringRes) + ")");
		actionbarConfigurator.setHierarchyUpAction(stringRes, (item) -> dispatchBackButtonClick());
		Log.w(getClass(), "Setting ActionBarCustomView from UIS_MyAccount! (No title)");
		actionbarConfigurator.setCustomView(ViewActionbarCustomSC.createWithoutLogos(controller));
		actionbarConfigurator.setRespectInLayout(true);
		actionbarConfigurator.apply();
	}

	private void switchToGreeting(UIStates.UIDirection direction)
	{
		View view = createGreetingView();
		setupActionBar(mController, R.string.nav_account);

		mMainLayout.addSubView(view, direction);
	}

	private View createGreetingView()
	{
		View greetingView = new ViewMyAccountGreeting(mController, mXtciService, () -> goBackToPriorUIState());
		ViewPercentContentHor.ContentParams contentParams = new ViewPercentContentHor.ContentParams();
		contentParams.widthPercentLandscape = 0.6f;

		ViewPercentContentHor wrapped = new ViewPercentContentHor(getContext(), (greetingView), contentParams);

		//fixed wrapped view to top and add a scroll view, in case the text does not fit on display
		FixedScrollView fixedScrollView = new FixedScrollView(getContext());
		fixedScrollView.setFillViewport(true);
		fixedScrollView.addView(wrapped);
		return fixedScrollView;
	}

	/**
	 * Most pages get goBackToPriorUIState as their back callback and showGreeting as their
	 * completion callback. Each built page is narrowed to 60% width in landscape and wrapped in a
	 * fill-viewport scroll view.
	 */
	@Nullable
	private View createDetailView(DetailPage detailPage)
	{
		View result = null;
		switch(detailPage)
		{
			case PASSWORD:
				result = new ViewMyAccountChangePassword(mController, mXtciService, () -> goBackToPriorUIState(), () -> showGreeting());
				break;
			case EMAIL:
				result = new ViewMyAccountChangeEmail(mController, mXtciService, () -> goBackToPriorUIState(), () -> showGreeting());
				break;
			case BILLING:
				result = new ViewMyAccountChangeBilling(mController, mXtciService, () -> goBackToPriorUIState(), () -> showGreeting());
				break;
			case NEWSLETTER:
				result = new ViewMyAccountChangeNewsletter(mController, mXtciService, () -> goBackToPriorUIState(), () -> showGreeting());
				break;
			case FILIAL:
				result = new ViewMyAccountSelectFilial(mController, mXtciService, () -> goBackToPriorUIState(), () -> showGreeting(), () -> showGreeting());
				break;
			case DELETE_PAYMENT_DATA:
				result = new ViewMyAccountDeletePaymentData(getContext());
				break;
			case DELETE:
				result = new ViewMyAccountDeleteAccount(mController, mXtciService, null, () -> goBackToPriorUIState());
				break;
			case LOGOUT:
				// A successful logout runs onLogoutSuccess, which returns to the overview and asks
				// for login again.
				result = new ViewMyAccountLogout(mController, mXtciService, () -> goBackToPriorUIState(), () -> onLogoutSuccess());
				break;
		}

		if(result != null)
		{
			ViewPercentContentHor.ContentParams contentParams = new ViewPercentContentHor.ContentParams();
			contentParams.widthPercentLandscape = 0.6f;

			ViewPercentContentHor wrapped = new ViewPercentContentHor(getContext(), (result), contentParams);

			//fixed wrapped view to top and add a scroll view, in case the text does not fit on display
			FixedScrollView fixedScrollView = new FixedScrollView(getContext());
			fixedScrollView.setFillViewport(true);
			fixedScrollView.addView(wrapped);
			return fixedScrollView;
		}
		else
		{
			TextView fill = new TextView(getContext());
			fill.setText("TODO");
			fill.setGravity(Gravity.CENTER);
			fill.setTextAppearance(getContext(), R.style.TextAppearance_Large);
			return fill;
		}

	}

	protected void onLogoutSuccess()
	{
		// In the tablet layout this step does nothing, and only the login dialog appears.
		switchToPreviousSubView();
		createLoginDialog();
	}

	@Override
	protected boolean releasePriorStateChange(Runnable r)
	{
		return false;
	}

	/**
	 * CATEGORIES deliberately falls through into DETAILS after switching the state. Returns true
	 * only when a page was built and pushed. For example, id 1 sets the change-email title and
	 * pushes the email page.
	 */
	private boolean switchToNextSubView(long id)
	{
		UIStates.UIDirection direction = UIStates.UIDirection.Forward;
		switch(mCurrentState)
		{
			case CATEGORIES:
				mCurrentState = CurrentState.DETAILS;
			case DETAILS:
				DetailPage detailPage = DetailPage.fromId((int) id);
				if(detailPage != null)
				{
					View view = createDetailView(detailPage);
					if(view != null)
					{
						setupActionBar(mController, detailPage.stringRes);
						mMainLayout.addSubView(view, direction);
						return true;
					}
				}
				break;
		}

		return false;
	}

	/**
	 * Tablet pushes the greeting into the detail area; phone goes back to the overview.
	 */
	private void showGreeting()
	{
		if(mMainLayout.isTabletView())
		{
			switchToGreeting(UIStates.UIDirection.Forward);
		}
		else
		{
			switchToPreviousSubView();
		}
	}

	/**
	 * Only a phone in DETAILS steps back to the overview. Tablet or CATEGORIES returns false so
	 * the caller can leave the screen. The keyboard is closed first so it does not stay over the
	 * page that follows.
	 */
	private boolean switchToPreviousSubView()
	{
		closeKeyboard();
		UIStates.UIDirection direction = UIStates.UIDirection.Backward;
		switch(mCurrentState)
		{
			case DETAILS:
				if(!mMainLayout.isTabletView())
				{
					mCurrentState = CurrentState.CATEGORIES;
					setupActionBar(mController, R.string.nav_account);
					mMainLayout.addSubView(createMainPage(), direction);
					return true;
				}
				break;
		}

		return false;
	}

	private View createMainPage()
	{
		// Only the row id is used, not its position; the flag is true when not in the tablet
		// layout.
		return new ViewMyAccountOverview(mController, mXtciService, (parent, view, position, id) -> switchToNextSubView(id), !mMainLayout.isTabletView());
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Only mMainLayout is laid out here, filling the full bounds given to this view.
		mMainLayout.layout(l, t, r, b);
	}

	@Override
	public void onMeasure(int widthSpec, int heightSpec)
	{
		mMainLayout.measure(widthSpec, heightSpec);
	}

	@Override
	public boolean dispatchBackButtonClick()
	{
		// Always reports the click as handled, either by stepping back to the overview or by
		// leaving the screen.
		if(!switchToPreviousSubView())
		{
			goBackToPriorUIState();
		}
		return true;
	}

	/**
	 * The button starts disabled. After any edit, each watcher rechecks every field: with fields
	 * "a" and "" it stays disabled, and with both non-empty it becomes enabled. With no fields
	 * given, no watcher is added and the button stays disabled.
	 */
	static void addSaveButtonEnableListener(ButtonWithLoadingIndicator saveButton, TextInputWithHint... editTextsForListeners)
	{
		saveButton.setViewState(ButtonWithLoadingIndicator.ViewState.DISABLED);

		for(TextInputWithHint editText : editTextsForListeners)
		{
			TextWatcher textWatcher = new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{

				}

				@Override
				public void afterTextChanged(Editable s)
				{
					boolean allTextsNonEmpty = true;
					for(TextInputWithHint editText : editTextsForListeners)
					{
						if(editText.getText() == null || editText.getText().isEmpty())
						{
							allTextsNonEmpty = false;
						}
					}
					if(allTextsNonEmpty)
					{
						saveButton.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
					}
					else
					{
						saveButton.setViewState(ButtonWithLoadingIndicator.ViewState.DISABLED);
					}
				}
			};
			editText.addTextChangedListener(textWatcher);
		}
	}
}
