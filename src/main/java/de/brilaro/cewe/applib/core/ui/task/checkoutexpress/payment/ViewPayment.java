/*
 * Shows the cart's available payments as a vertical list of radio buttons and reports which one
 * the user picked. The constructor captures cart properties, resources and whether the user is a
 * defaulting user, then builds an AdapterPayment through GCD, and the completion callback hands
 * the adapter to initUI. initUI waits on a forked thread for the adapter to finish loading, then
 * builds the buttons on the main thread. Button listeners write mSelectedPosition, and
 * getPaymentSelected maps it back to an adapter item.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.payment;

import android.content.res.Configuration;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import de.brilaro.android.core.concurrent.ConditionalBoolean;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.DialogBuilderError;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.layouts.LayoutLinear;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.ExpressCheckout;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CartIndicator;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CartState;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.Payment;
import de.brilaro.cewe.applib.core.ui.views.RadioButtonWithTitle;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.shoppingcart.Cart;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.LoggerFactory;

import std.Optional;
import std.datasource.DSErr;

public class ViewPayment extends LinearLayout {
	/**
	 * Null until the adapter callback runs initUI; onConfigurationChanged rebuilds only once it is
	 * set.
	 */
	private AdapterPayment mAdapter;

	/**
	 * Created on the main thread inside initUI; while it is null, getPaymentSelected returns null.
	 */
	private RadioGroup mPaymentSelector;
	/**
	 * Adapter index of the last checked payment, or -1 before any is checked. Button ids and this
	 * value both use the adapter index, so skipped items leave gaps rather than shifting later
	 * positions.
	 */
	private int mSelectedPosition = -1;

	private CEWECartProperties mCartProperties;
	private CWResources mResources;
	/**
	 * Stays false when the user lookup throws. When true, items that are not selectable get no
	 * button at all.
	 */
	private boolean mIsDefaultingUser;
	private boolean mSetNonSelectableItemsInvisible = false;

	private UIController mController;
	private CartState    mCartState;

	public ViewPayment(
			UIController controller,
			CartState cartState,
			final Payment preselected,
			final ExpressCheckout checkout,
			boolean setNonSelectableItemsInvisible) {
		super(controller.getContext());
		// A copy of the available payments, captured by the background callable below.
		final List payments = new ArrayList<>(cartState.getAvailablePayments());
		mSetNonSelectableItemsInvisible = setNonSelectableItemsInvisible;
		mCartState = cartState;

		mController = controller;
		mCartProperties = new CEWECartProperties(new Cart(controller.getCEWE()
																															.getModule(CWMCart.class)
																															.getCartmanager()
																															.getCart()).getProperties());
		mResources = controller.getCEWE().getModule(CWMResources.class).getFactory();
		try {
			// Only the two XTCI exceptions are caught; on either, the flag keeps its default of
			// false and construction continues.
			mIsDefaultingUser = controller.getCEWE().getModule(CWMXTCIService.class).getXTCI().getUser()
																		.getContent().getDefaultingUser().isValue();
		} catch (XTCIServiceException | XTCIException e) {
			Log.i(getClass().getSimpleName(), "Not able to get user!");
		}

		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);

		GCD.submit("init-adapter", new Callable<AdapterPayment>() {
			@Override public AdapterPayment call() throws Exception {
				return new AdapterPayment(mController, payments, preselected, new AdapterPayment.ErrorHandler() {
					// Runs on whichever thread loads the adapter and blocks it: the error dialog
					// is posted to the main thread and the answer is awaited through retry.
					@Override public boolean retryOnError(final Throwable throwable) {
						final ConditionalBoolean retry = new ConditionalBoolean();
						main.run(() -> Dlg.fixShowError(getContext(), DSErr.auto(throwable), () -> {
							// The fix action of the dialog records a retry.
							retry.set(true);
						}, new DialogBuilderError.RunClose() {
							@Override public void run(boolean fixed) {
								// Closing records false only if nothing was set yet, so a close
								// that follows a retry keeps the true.
								if (!retry.isSet()) { retry.set(false); }
							}
						}, Optional.none()));

						try {
							// blocks until the user either retried or closed the error dialog
							boolean shouldRetry = retry.get();

							// Declining reports the throwable to the checkout as a critical
							// failure before telling the adapter to stop; an interrupt returns
							// false without that report.
							if (shouldRetry) { return true; } else {
								checkout.onCritFail(throwable);
								return false;
							}

						} catch (InterruptedException e) {
							return false;
						}
					}
				});
			}
		}).addCallback(new PostFutureCallback<AdapterPayment>() {
			@Override protected void onCompleted(final AdapterPayment adapterPayment) {
				initUI(adapterPayment);
			}

			@Override protected void onFailed(final Throwable throwable) {
				// On failure no selector is built, so getPaymentSelected keeps returning null.
				LoggerFactory.getLogger(getClass()).error("failed to init payment adapter", throwable);
			}
		});
	}

	private void initUI(final AdapterPayment adapterPayment) {
		this.mAdapter = adapterPayment;
		// isLoaded blocks, so the wait runs on a forked thread and the view building is posted to
		// the main thread afterwards; an interrupt leaves the view without a selector.
		Forked.fork(() -> {
			try {
				this.mAdapter.isLoaded();
			} catch (InterruptedException e) {
				return;
			}
			main.run(() -> {
				// Clears earlier content, so a rebuild after a configuration change does not stack
				// a second selector.
				removeAllViews();
				final int padding = UIProperties.GetPadding();

				mPaymentSelector = new RadioGroup(getContext());
				mPaymentSelector.setOrientation(LinearLayout.VERTICAL);
				// Left and bottom get one padding unit, top and right three.
				mPaymentSelector.setPadding(padding, 3 * padding, 3 * padding, padding);
				addView(mPaymentSelector, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
						.WRAP_CONTENT));

				for (int i = 0; i < adapterPayment.getCount(); i++) {

					// Defaulting users never see unselectable options. For other users the
					// constructor flag decides between a disabled button and a hidden one.
					if (mIsDefaultingUser && !adapterPayment.getItem(i).isSelectable) { continue; }
					final RadioButtonWithTitle button = new RadioButtonWithTitle(getContext());

					final int position = i;

					// The id and the captured position are the adapter index, not the index within
					// the radio group.
					button.setId(i);
					button.setText(adapterPayment.getItem(i).getDescription());
					if (!mSetNonSelectableItemsInvisible) {
						button.setEnabled(adapterPayment.getItem(i).isSelectable);
					} else {
						button.setVisibility(adapterPayment.getItem(i).isSelectable ? VISIBLE : GONE);
					}

					{

						String name = adapterPayment.getItem(i).getName();

						// Suffixes apply only to unselectable items, and the first match wins. A
						// bill blocked by direct articles gets a plural note counted by orders;
						// otherwise a set shipment method is named; otherwise a set delivery type
						// is named or replaced by the billing-address hint. Example: a blocked
						// bill with that indicator and 2 orders gets the plural form for quantity
						// 2.
						if (!adapterPayment.getItem(i).isSelectable && adapterPayment.getItem(i).getPayment()
																																					.getMethod()
								== PaymentMethod.BILL && mCartState.getCartIndicators()
																													 .contains(CartIndicator
																																					   .PYMT_BILL_NA_DUE_TO_DIRECTARTICLE)
								) {
							name += " (" + mController.getContext().getResources()
																				.getQuantityString(R.plurals
																								           .cart_delivery_notavailable_because_of_articles,
																						mCartState
																								.getOrders().size()) + ")";
						} else if (!adapterPayment.getItem(i).isSelectable && mCartProperties
								.getShipmentMethod() != null) {
							name += " " + mController.getContext().getString(R.string
																									 .form_payment_hint_not_possible_because_of_delivery_type,
									Formatter
											.formatShipmentMethod
													(mController.getContext(), mResources, mCartProperties
															.getShipmentMethod()));
						} else if (!adapterPayment.getItem(i).isSelectable && mCartProperties.getDeliveryType()
								!= null) {

							// The billing-address hint needs all of these: bill or cash on
							// delivery, mail order delivery, no shipment method or standard
							// delivery, and a shipping address that is set and is not the same
							// reference as the billing address.
							if (((adapterPayment.getItem(i).getPayment()
																						 .getMethod().getId() == PaymentMethod.BILL
									.getId()) ||
									adapterPayment.getItem(i).getPayment().getMethod().getId()
											== PaymentMethod
											   .CASH_ON_DELIVERY
											   .getId())
									&& mCartProperties.getDeliveryType().getId() ==
									DeliveryType.MAIL_ORDER.getId()
									&& (mCartProperties.getShipmentMethod() == null || mCartProperties
											.getShipmentMethod().getId()
											== ShipmentMethod.STANDARD_DELIVERY.getId())
									&& mCartProperties.getShippingAddress() != null && mCartProperties
									.getShippingAddress() != mCartProperties.getBillingAddress()) {

								name += " " + mController.getContext().getString(R.string
																										 .only_available_if_shipping_to_billing_address);
							} else {
								name += " " + mController.getContext().getString(R.string
																										 .form_payment_hint_not_possible_because_of_delivery_type,
										Formatter
												.formatDeliveryType
														(mController.getContext(), mResources, mCartProperties
																.getDeliveryType()));
							}

						}

						// The price tag goes after any suffix, separated by a space.
						button.setTitle(name + " " + adapterPayment.getItem(i).getPriceTag());
					}

					button.setPadding(padding, padding, padding, padding);
					// Only a checked state updates mSelectedPosition, so unchecking a button never
					// resets it to -1.
					button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override public void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
							uncheckAllRadioButtonsExceptId(button);
							if (b) {
								mSelectedPosition = position;
							}

							// Re-applies this button's state, because the nested unchecks above
							// fire the other buttons' listeners, and those can clear this button
							// before this listener returns.
							button.setChecked(b);
						}
					});

					// This is checked after the listener is set, so the preselected index reaches
					// mSelectedPosition. If that item was skipped, nothing is checked and the
					// position stays unset (-1).
					if (i == mAdapter.getPreselected()) {
						button.setChecked(true);
					}

					final Display display = mController.getActivity().getWindowManager().getDefaultDisplay();
					Point size = new Point();
					display.getSize(size);
					// Each button is at most 80 percent of the display width and at most 470 dip.
					// For example, a 1080 px wide display gives 864 px unless 470 dip converts to
					// fewer pixels.
					final int width = (int) Math.min(size.x / 1.25f, UIProperties.dipToPix(470f));

					final LayoutLinear.LayoutParams params = new LayoutLinear.LayoutParams(width, LayoutParams
							.WRAP_CONTENT);
					params.gravity = Gravity.CENTER;

					mPaymentSelector.addView(button, params);
				}
			});
		});
	}

	/**
	 * Unchecks each RadioButtonWithTitle in the selector except the given one. Each change fires
	 * that button's own listener in turn.
	 */
	private void uncheckAllRadioButtonsExceptId(final RadioButtonWithTitle button) {
		for (int i = 0; i < mPaymentSelector.getChildCount(); i++) {
			final View child = mPaymentSelector.getChildAt(i);
			if (child instanceof RadioButtonWithTitle && child != button) {
				((RadioButtonWithTitle) child).setChecked(false);
			}
		}
	}

	@Override protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override protected void onConfigurationChanged(final Configuration newConfig) {
		// Rebuilds the buttons from the adapter's preselection; mSelectedPosition is not reset
		// here.
		super.onConfigurationChanged(newConfig);
		removeAllViews();
		if (mAdapter != null) {
			initUI(mAdapter);
		}
	}

	/**
	 * Returns null until the selector has been built or while no item is selected. After that it
	 * returns the item at mSelectedPosition.
	 */
	public Payment getPaymentSelected() {
		if (mPaymentSelector == null || mSelectedPosition < 0) {
			return null;
		}
		return mAdapter.getItem(mSelectedPosition).getPayment();
	}
}
