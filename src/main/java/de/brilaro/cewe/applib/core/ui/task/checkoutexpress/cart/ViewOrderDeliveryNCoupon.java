package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.cart;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.CostType;

/**
 * The shipping and coupon lines of the calculated cart.
 */
public class ViewOrderDeliveryNCoupon extends LinearLayout {

    public ViewOrderDeliveryNCoupon(Context context, CartOrderpartsCalculations calculations) {
        super(context);
        setOrientation(VERTICAL);
        int padding = UIProperties.GetPadding();
        setPadding(padding, padding, padding, padding);
        if (calculations == null) {
            return;
        }
        addLine(context.getString(R.string.shipping), Formatter.formatMoney(context, calculations.getCost(CostType.SHIPPING).getGross()));
        if (calculations.getCost(CostType.REFUND_COUPON) != null && calculations.getCost(CostType.REFUND_COUPON).getGross().getValue() != 0) {
            // a reduction, whether the calculation holds the refund negative or positive
            String money = Formatter.formatMoney(context, calculations.getCost(CostType.REFUND_COUPON).getGross());
            addLine(context.getString(R.string.cart_compact_coupon), money.startsWith("-") ? money : "-" + money);
        }
    }

    private void addLine(String label, String value) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        TextView l = new TextView(getContext());
        l.setText(label);
        row.addView(l, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        TextView v = new TextView(getContext());
        v.setText(value);
        row.addView(v);
        addView(row);
    }
}
