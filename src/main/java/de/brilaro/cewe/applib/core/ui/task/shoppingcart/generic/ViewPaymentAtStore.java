/*
 * Builds the payment-at-store notice as a vertical stack: a payment title with a message, then a
 * shipping-address title with a message padded at the bottom. Constructing it also sets the shared
 * cart module's payment method to PAYMENT_AT_STORE.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart.generic;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;

public class ViewPaymentAtStore extends LinearLayout {

    private final ServicePermissions<AbsActivityCewe> mPermissions;
    private UIController mController;
    private Context mContext;

    public ViewPaymentAtStore(UIController controller, ServicePermissions<AbsActivityCewe> servicePermissions, CartOrderpartsCalculations aModelShoppingCart) {
        super(controller.getContext());
        mPermissions = servicePermissions;
        mController = controller;
        mContext = mController.getContext();

        setOrientation(VERTICAL);
        addView(new ViewTitle(controller, R.string.payment), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TextView textView = new TextView(mContext);
        textView.setText(R.string.sc_despatch_store_payment_message);
        addView(textView);

        addView(new ViewTitle(controller, R.string.sc_title_shipping_address), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        final int padding = UIProperties.GetPadding();

        TextView tv = new TextView(mContext);
        tv.setText(R.string.sc_despatch_store_address_message);
        // Bottom padding uses the app-wide padding to separate the address message from whatever
        // follows.
        tv.setPadding(0, 0, 0, padding);
        addView(tv);

        // This write happens on every construction, so creating the view selects payment at the
        // store without any user action.
        CWMCart cwmCart = mController.getCEWE().getModule(CWMCart.class);
        cwmCart.getProperties().setPaymentMethod(PaymentMethod.PAYMENT_AT_STORE);
    }
}
