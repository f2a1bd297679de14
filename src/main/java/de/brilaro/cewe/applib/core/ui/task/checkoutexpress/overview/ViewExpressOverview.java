/*
 * Renders the express-checkout summary as a vertical list of ViewEntry rows: signed-in account,
 * billing address, shipping or store pickup, payment, and optionally a loyalty program. setModel
 * rebuilds the whole list from a ModelExpressCheckout. Address rows are created with empty titles
 * and are filled in later on the main thread, when the flat-address tasks complete. Row clicks and
 * the invalid-pickup case are reported through an OverviewListener, which is read at the moment
 * each event fires. Detaching from the window clears the listener, so later clicks or callbacks do
 * nothing.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview;

import android.view.View;
import android.widget.LinearLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.project.CWWorkspace.PhotoworldProjectType;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.ModelExpressCheckout;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.OrderPart;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.ProjectType;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.loyalty.ViewLoyalty;
import de.brilaro.cewe.applib.core.ui.task.my_account.ViewMyAccountChangeBilling;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelProject;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.core.text.UtilText;

import java.util.List;

import org.slf4j.LoggerFactory;

import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;

public class ViewExpressOverview extends LinearLayout {

    /**
     * Kept only to pass to the billing-address user-property tracking.
     */
    private UIController mController;
    private OverviewListener mListener;

    public ViewExpressOverview(UIController uic) {
        super(uic.getContext());
        mController = uic;
    }

    /**
     * Can be called repeatedly, because it removes all rows first. Without a cart or login it logs
     * a warning and leaves the list empty.
     */
    public void setModel(final ModelExpressCheckout model, final CWResources resources,
                         boolean hidePartnerName) {
        setOrientation(VERTICAL);
        removeAllViews();
        if (model.getModelCart() == null) {
            LoggerFactory.getLogger(getClass()).warn("no modelCart");

            return;
        }

        if (model.getLogin() == null) {
            LoggerFactory.getLogger(getClass()).warn("no loginData");

            return;
        }

        // When hidePartnerName is true the account row gets no sub-text view at all.
        String partnerName = hidePartnerName ? null : model.getLogin().getPartnerName();
        addEntry(true, true, R.drawable.global_ic_action_person, getContext().getString(R.string.sc_title_item_signed_as), model.getLogin().getLoginName(), partnerName, true, new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onClickPerson();
                }

            }
        });

        // Created with an empty title so the row appears at once. The billing address replaces it
        // when its task finishes, and a failed task gives an empty title.
        ViewEntry addressBillingEntry = addEntry(true, true, R.drawable.global_ic_action_place, getContext().getString(R.string.bill_adress), "", new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onClickAddressBilling();
                }
            }
        });

        ModelAddress addressBilling = model.getAddressBilling();
        if (addressBilling != null) {
            ViewMyAccountChangeBilling.trackUserProperties(addressBilling.getAddress(), mController);
            addressBilling.getFlatAddress().whenDone(Exec.inMain(), (result) -> {
                if (result.isOk()) {
                    addressBillingEntry.setTitle((result.get()));
                } else {
                    addressBillingEntry.setTitle("");
                }
                return Result.none();
            });
        }

        // Only mail order and point-of-sales produce a shipping row. Any other delivery type skips
        // it.
        if (model.getCartState().getSettings().getDeliveryType() == DeliveryType.MAIL_ORDER) {
            // Checks every order part in all order groups. A cart whose orders map is empty also
            // counts as postcards only.
            final boolean isPureCwPostcardsOnly = onlyPostcards(model);

            ViewEntry addressShippingEntry = addEntry(true, !isPureCwPostcardsOnly, R.drawable.uis_checkout_icon_van, getContext().getString(R.string.shipping), "", new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.onClickAddressShipping();
                    }
                }
            });
            // A postcards-only cart makes the shipping row non-clickable and hides its title later
            // in the callback.
            addressShippingEntry.setClickable(!isPureCwPostcardsOnly);

            (model.getAddressShipping() == null ? Task.SettableTask.create(Result.ok("")) : model.getAddressShipping().getFlatAddress()).whenDone(Exec.inMain(), (result) -> {
                String addressShipping;
                if (result.isOk()) {
                    addressShipping = result.get();
                } else {
                    addressShipping = "";
                }

                String shippingText;
                // A non-standard shipment method shows the formatted method plus the pickup-point
                // address when the method offers pickup points, otherwise the shipping address.
                // For example, method text "M" and pickup address "P" give "M\nP".
                if (model.getCartState().getSettings().getShipmentMethod() != null
                        && model.getCartState().getSettings().getShipmentMethod() != ShipmentMethod.STANDARD_DELIVERY) {
                    // A method with pickup points but no pickup point address is reported to the
                    // listener as an invalid pickup location.
                    if (model.getCartState().getSettings().getShipmentMethod().arePickupPointsAvailable()
                            && model.getmModelPickupPoint().getFlatAddress() == null && mListener != null) {
                        mListener.onInvalidPickupLocation();
                    }

                    shippingText = Formatter.formatShipmentMethod(getContext(), resources, model.getCartState().getSettings().getShipmentMethod()) + "\n";
                    if (model.getCartState().getSettings().getShipmentMethod().arePickupPointsAvailable()) {
                        shippingText += model.getmModelPickupPoint().getFlatAddress() == null ? "" : model.getmModelPickupPoint().getFlatAddress();
                    } else {
                        String adressShipping = model.getAddressShipping() == null ? "" : addressShipping;
                        shippingText += adressShipping;
                    }
                } else {
                    // For standard or unset methods the text is the delivery type, a newline, then
                    // the address. If the settings hold no shipping address and the flat address
                    // is blank, the whole text becomes a fixed resource string instead.
                    shippingText = Formatter.formatDeliveryType(getContext(), resources, model.getCartState().getSettings().getDeliveryType()) + "\n";
                    if (model.getAddressShipping() == null) {
                        addressShipping = "";
                    }
                    shippingText += addressShipping;
                    if (model.getCartState().getSettings().getShippingAddress() == null
                            && UtilText.isBlank(addressShipping)) {
                        shippingText = getContext().getString(R.string.checkout_expressbox_shippingaddress_is_billingaddess);
                    }
                }

                String shippingSubheadline = null;
                // A null title makes ViewEntry hide the line. An empty text is treated the same
                // way.
                if (isPureCwPostcardsOnly || shippingText.isEmpty()) {
                    shippingText = null;
                }

                // This checks the cart projects, not the order parts used by onlyPostcards. A
                // mixed cart therefore gets both a clickable row and the postcard note.
                boolean containsPostcards = containsPostcards(model);
                if (containsPostcards) {
                    shippingSubheadline = getContext().getString(R.string.checkout_expressbox_shippingaddress_is_address_on_postcard);
                }

                addressShippingEntry.setTitle(shippingText);
                // Always called, so a null subheadline still leaves a hidden, grayed placeholder
                // view.
                addressShippingEntry.setSubText(shippingSubheadline, true);

                return Result.none();
            });
        } else if (model.getCartState().getSettings().getDeliveryType() == DeliveryType.POINT_OF_SALES) {
            // Point-of-sales data is available at once, so this row is filled directly, with no
            // asynchronous task.
            String storeLocatorText = Formatter.formatDeliveryType(getContext(), resources, model.getCartState().getSettings().getDeliveryType()) + "\n";
            storeLocatorText += model.getStoreLocation().getFlatAddress() == null ? ""
                    : model.getStoreLocation().getFlatAddress();

            final boolean isPureCwPostcardsOnly = onlyPostcards(model);
            String cwPostcardsSubheadline = null;
            if (containsPostcards(model)) {
                cwPostcardsSubheadline = getContext().getString(R.string.checkout_expressbox_shippingaddress_is_address_on_postcard);
            }

            ViewEntry addressShippingEntry = addEntry(true, !isPureCwPostcardsOnly, R.drawable.uis_checkout_icon_van, getContext().getString(R.string.shipping), storeLocatorText, cwPostcardsSubheadline, true, new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.onClickAddressShipping();
                    }
                }
            });
            addressShippingEntry.setClickable(!isPureCwPostcardsOnly);
        }

        // With no payment or no method, an empty, editable payment row is shown without the gutter
        // flag.
        if (model.getPayment() == null || model.getPayment().getPayment().getMethod() == null) {
            addEntry(false, true, R.drawable.uis_checkout_icon_money, getContext().getString(R.string.payment), "", new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.onClickPayment();
                    }
                }
            });

        } else {
            String paymentText = model.getPayment().getName();

            boolean enablePayment = true;
            String paymentSubheadline = null;

            // A cart total of exactly zero shows a fixed coupon label and disables the row, so the
            // payment method cannot be changed.
            if (model.getModelCart().getTotal().getValue() == 0) {
                paymentText = getResources().getString(R.string.cart_compact_coupon);

                enablePayment = false;
            } else {
                // A form-based method across more than one shipping group adds a note beneath the
                // payment name.
                if (model.getModelCart().getNumberOfShippingGroups() > 1
                        && model.getPayment().getPayment().getMethod().isFormbased()) {
                    paymentSubheadline = getContext().getResources().getString(R.string.ec_summary_paymethod_splitted_product_group_pay);
                }
            }

            ViewEntry paymentEntry = addEntry(true, enablePayment, R.drawable.uis_checkout_icon_money, getContext().getString(R.string.payment), paymentText, paymentSubheadline, true, new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.onClickPayment();
                    }
                }
            });
            paymentEntry.setClickable(enablePayment);
        }

        ModelLoyaltyProgram modelLoyaltyProgram = model.getModelLoyaltyProgram();

        // Shown only when at least one loyalty partner is supported. The gutter flag follows
        // whether partner data is already set.
        if (modelLoyaltyProgram != null && modelLoyaltyProgram.getSupportedLoyaltyPartners().size() > 0) {
            addEntry(modelLoyaltyProgram.getLoyaltyPartnerData() != null, true,
                    R.drawable.uis_checkout_icon_van,
                    getContext().getResources().getString(R.string.ec_loyalty_programm),
                    ViewLoyalty.getProgramOptionString(getContext(), modelLoyaltyProgram),
                    new OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            if (mListener != null) {
                                mListener.onClickPayback();
                            }
                        }
                    });
        }
    }

    /**
     * Returns false on the first part whose type is not POSTCARD. It returns true only when no
     * such part exists, which includes a cart with no orders.
     */
    public static boolean onlyPostcards(ModelExpressCheckout model) {
        for (List<OrderPart> parts : model.getCartState().getOrders()
                .values()) {
            for (OrderPart part : parts) {
                if (part.getProjectType() != ProjectType.POSTCARD) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Returns true as soon as any cart project is a postcard. An empty project list gives false.
     */
    private boolean containsPostcards(ModelExpressCheckout model) {
        for (ModelProject part : model.getModelCart().getProjects()) {
            if (part.getType() == PhotoworldProjectType.POSTCARD) {
                return true;
            }
        }

        return false;
    }

    /**
     * Short form with no sub-text. Unlike the full form it also sets the enabled state from
     * "selectable".
     */
    private ViewEntry addEntry(boolean gutterLeft, boolean selectable, int icon, String name, String title, OnClickListener l) {
        ViewEntry viewEntry = addEntry(gutterLeft, selectable, icon, name, title, null,false, l);
        viewEntry.setEnabled(selectable);
        return viewEntry;
    }

    /**
     * Each row is full width with a 1 dp bottom margin, which leaves a thin gap between rows.
     * "selectable" is passed as ViewEntry's icon flag, so it decides whether the edit icon
     * appears. It does not change clickability.
     */
    private ViewEntry addEntry(boolean gutterLeft, boolean selectable, int icon, String name, String title, String subText,boolean gray, OnClickListener l) {
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = UIProperties.dipToPix(1);
        ViewEntry contactEntry = new ViewEntry(getContext(), gutterLeft, icon, name, title, subText,gray,selectable);

        contactEntry.setOnClickListener(l);

        addView(contactEntry, lp);
        return contactEntry;
    }

    /**
     * Callbacks from row clicks, plus onInvalidPickupLocation, which is raised while the shipping
     * text is built rather than by a click.
     */
    public interface OverviewListener {

        public void onClickPerson();

        public void onClickAddressShipping();

        public void onInvalidPickupLocation();

        public void onClickAddressBilling();

        public void onClickPayment();

        public void onClickPayback();
    }

    /**
     * Handlers look up this field at the moment they fire, so the listener can be set before or
     * after setModel.
     */
    public void setListener(OverviewListener listener) {
        this.mListener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        setListener(null);
    }
}
