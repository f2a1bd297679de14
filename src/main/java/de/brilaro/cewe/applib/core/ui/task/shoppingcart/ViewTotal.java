/*
 * Shows the cart's price summary on a light background. On the left are a bold subtotal label and
 * a disclaimer text; on the right is the price. The disclaimer ends in a clickable link that
 * reports to the Callbacks listener, which can be supplied to the constructor or set later through
 * setCallbacks. setModel computes the shown price from the cart total using the two static
 * helpers. Both compare the delivery type fee with the cheapest allowed shipment method fee, each
 * multiplied by the number of shipping groups.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.utils.UtilSpanned;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.ShipmentMethod;
import de.brilaro.core.i18n.Money;
import de.brilaro.shoppingcart.CostType;

import java.util.Set;

public class ViewTotal extends LinearLayout {

    /**
     * Told when the link in the disclaimer text is tapped.
     */
    public interface Callbacks {
        void onClickShippingCosts(ViewTotal v);
    }

    private Callbacks mCallbacks;
    private TextView mTvPrice;

    public ViewTotal(UIController parent, Callbacks callbacks, float mTextSize, float mTextSizeSmall) {
        // Builds the views first and stores the callback afterwards; this works because the click
        // handler reads mCallbacks only when tapped.
        this(parent, mTextSize, mTextSizeSmall);
        mCallbacks = callbacks;
    }

    public ViewTotal(UIController parent, float mTextSize, float mTextSizeSmall) {
        super(parent.getContext());

        setOrientation(VERTICAL);

        int padding = UIProperties.dipToPix(12);
        int smallPadding = UIProperties.dipToPix(24);

        RelativeLayout linearLayoutTotalPrice = new RelativeLayout(parent.getContext());
        linearLayoutTotalPrice.setBackgroundColor(getContext().getResources().getColor(R.color.light_background));
        this.addView(linearLayoutTotalPrice, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        linearLayoutTotalPrice.setPadding(padding, smallPadding, padding, smallPadding);

        mTvPrice = new AppCompatTextView(getContext());
        mTvPrice.setGravity(Gravity.RIGHT);
        mTvPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        mTvPrice.setId(555);
        {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            linearLayoutTotalPrice.addView(mTvPrice, layoutParams);
        }

        LinearLayout multiView = new LinearLayout(getContext());
        multiView.setOrientation(VERTICAL);

        TextView generalTotalText = new AppCompatTextView(getContext());
        generalTotalText.setTypeface(null, Typeface.BOLD);
        generalTotalText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        generalTotalText.setGravity(Gravity.LEFT);

        generalTotalText.setText(getContext().getResources().getString(R.string.cart_compact_subtotal));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, UIProperties.dipToPix(20));
        multiView.addView(generalTotalText, params);

        final TextView bottomText = new AppCompatTextView(getContext());
        bottomText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // LinkMovementMethod makes the link span tappable, and the link colour is set to the
        // normal text colour.
        bottomText.setMovementMethod(LinkMovementMethod.getInstance());
        bottomText.setLinkTextColor(bottomText.getCurrentTextColor());
        bottomText.setGravity(Gravity.LEFT);
        multiView.addView(bottomText);
        {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            linearLayoutTotalPrice.addView(multiView, layoutParams);
        }

        // Disclaimer for the cart, a line break, then the checkout price note. The click action
        // checks for a listener each time, so a tap before any callback is set does nothing.
        String currentlyFreeText = PriceDisclaimer.getPriceDisclaimer(parent, PriceDisclaimer.DisclaimerType.CART, false) + "<br/>";
        bottomText.setText(UtilSpanned.asClickableLinkText(currentlyFreeText + getContext().getResources().getString(R.string.ec_total_price_at_checkout), () -> {
            if (mCallbacks != null) {
                mCallbacks.onClickShippingCosts(ViewTotal.this);
            }
        }, null));
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * When both fee lookups succeed the fee terms cancel out. For example, total 30.00, shipping
     * gross 5.00, type fees 2.00 and cheapest method fees 3.00 give 30.00 - (2.00 - 3.00) = 31.00,
     * then 31.00 - (5.00 + 3.00 - 2.00) = 25.00, which is the total without the shipping gross.
     */
    public void setModel(CWResources resources, ModelCart modelCart) {
        Money total = modelCart.getTotal();
        Money differentDeliveryType = getDeliveryTypeCostsToSubtract(resources, modelCart);
        if (total != null && differentDeliveryType != null) {
            total = total.subtract(differentDeliveryType);
        }

        // A null total blanks the price and skips the shipping lookup.
        if (total == null) {
            mTvPrice.setText("");
            return;
        }

        Money totalLowShippingCosts = total.subtract(getLowestShippingCostOfCart(resources, modelCart));

        mTvPrice.setText("" + Formatter.formatMoney(getContext(), totalLowShippingCosts));
    }

    // difference between the delivery type fees and the cheapest allowed shipment method fees, or null
    public static Money getDeliveryTypeCostsToSubtract(CWResources resources, ModelCart cart) {
        Set<ShipmentMethod> shippingMethods = cart.getAllowedShippingMethods();
        if (shippingMethods != null && !shippingMethods.isEmpty()) {
            Money shipmentFees = null;
            try {
                shipmentFees = resources.getArticleProvider().getShipmentFees(cart.getDeliveryType(), resources.getArticleProvider().getInputSource().getId());
            } catch (EntityNotFoundException | NullPointerException e) {
                e.printStackTrace();
            }
            Money fee = null;
            // Both the type fee and each method fee are multiplied by the number of shipping
            // groups before they are compared.
            int debounce = cart.getNumberOfShippingGroups();
            if (shipmentFees != null)
                shipmentFees = shipmentFees.mul(debounce);
            for (ShipmentMethod method : shippingMethods) {
                try {
                    de.brilaro.cewe.xtci.enums.ShipmentMethod shipmentMethod = de.brilaro.cewe.xtci.enums.ShipmentMethod.fromId(Integer.valueOf(method.getId()));
                    Money value = resources.getArticleProvider().getShipmentFees(shipmentMethod, cart.getDeliveryType(), resources.getArticleProvider().getInputSource().getId()).mul(debounce);
                    // The cheapest method is chosen by comparing longValue(); a method whose id or
                    // fee lookup throws is skipped.
                    if (fee == null || fee.longValue() > value.longValue()) {
                        fee = value;
                    }
                } catch (EntityNotFoundException | NullPointerException e) {
                }
            }

            // Positive when the type fee exceeds the cheapest method fee and negative otherwise;
            // returns null if either fee is missing, in which case setModel leaves the total
            // unchanged.
            if (fee != null && shipmentFees != null)
                return shipmentFees.subtract(fee);
        }

        return null;
    }

    /**
     * Returns the shipping gross plus the cheapest method fee × groups, minus the delivery type
     * fee × groups. Without allowed methods, a resolvable method fee or a resolvable type fee, it
     * returns the plain shipping gross. The type fee is subtracted only when a method fee was found.
     */
    public static Money getLowestShippingCostOfCart(CWResources resources, ModelCart cart) {
        Set<ShipmentMethod> shippingMethods = cart.getAllowedShippingMethods();
        Money cost = cart.getCalculatedCart().getCost(CostType.SHIPPING).getGross();
        Money excludedDelivertType = null;
        if (shippingMethods != null && !shippingMethods.isEmpty()) {
            Money fee = null;

            // get excluded delivery type price
            try {
                excludedDelivertType = resources.getArticleProvider().getShipmentFees(cart.getDeliveryType(), resources.getArticleProvider().getInputSource().getId());
            } catch (EntityNotFoundException | NullPointerException e) {
                e.printStackTrace();
            }
            // Uses the same group multiplication and cheapest-method search as
            // getDeliveryTypeCostsToSubtract, so with equal inputs the two results cancel each
            // other's fee terms.
            int debounce = cart.getNumberOfShippingGroups();
            if (excludedDelivertType != null)
                excludedDelivertType = excludedDelivertType.mul(debounce);


            for (ShipmentMethod method : shippingMethods) {
                try {
                    de.brilaro.cewe.xtci.enums.ShipmentMethod shipmentMethod = de.brilaro.cewe.xtci.enums.ShipmentMethod.fromId(Integer.valueOf(method.getId()));
                    Money value = resources.getArticleProvider().getShipmentFees(shipmentMethod, cart.getDeliveryType(), resources.getArticleProvider().getInputSource().getId()).mul(debounce);
                    if (fee == null || fee.longValue() > value.longValue()) {
                        fee = value;
                    }
                } catch (EntityNotFoundException | NullPointerException e) {
                }
            }

            // Example: gross 5.00, with a cheapest method fee of 3.00 and a type fee of 2.00 after
            // multiplication, gives 5.00 + 3.00 - 2.00 = 6.00.
            if (fee != null && excludedDelivertType != null) {
                cost = cost.add(fee);
                if (excludedDelivertType != null) {
                    cost = cost.subtract(excludedDelivertType);
                }
            }
        }
        return cost;
    }
}
