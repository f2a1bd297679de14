/*
 * Builds a table of shipping prices, with one block per delivery type in the given map, followed
 * by an info text. Each delivery type gets a row showing its cart's shipping gross. Unless the
 * type is point of sale, rows follow for each allowed shipment method not already listed. These
 * are priced as that gross plus the method fee per shipping group, minus the delivery type fee per
 * shipping group. Every row also lists one line per shipping group with that group's cost and the
 * display name of the project type using it. All views are built from the constructor through
 * setupUI, using fee lookups from the resources' article provider.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.cart.ViewExpressCheckoutShoppingCart;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.model.ShipmentMethod;
import de.brilaro.core.i18n.Money;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.CostType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewShippingCosts extends LayoutFrame {
    CWResources resources;
    ViewGroup mMain;
    TextView mInfoText;
    ScrollView mScrollView;
    TableLayout mTableLayout;
    /**
     * Maps each delivery type to the cart priced for it; the map's iteration order sets the order
     * of the row blocks.
     */
    Map<DeliveryType, ModelCart> types;

    public ViewShippingCosts(Context ui, CWResources resources, Map<DeliveryType, ModelCart> types, List<ModelProject> projects, float mTextSize) {
        super(ui);
        this.types = types;
        this.resources = resources;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setupUI(projects, mTextSize);
    }

    void setupUI(List<ModelProject> projects, float textSize) {
        // Maps shipping group to a display name for the project type. When several projects share
        // a group, the last one seen wins; projects without a group are left out.
        Map<String, String> idToProjectManagerMap = new HashMap<>();
        for (ModelProject project : projects) {
            if (project.getShippingGroup() != null) {
                String projectManager = project.getType().getId();
                idToProjectManagerMap.put(project.getShippingGroup(), ViewExpressCheckoutShoppingCart.mapProjectManagerIdToString(projectManager, getContext()));
            }
        }

        // Clears earlier content so setupUI builds the table from scratch.
        removeAllViews();
        int pading = UIProperties.GetMargin();

        mMain = new RelativeLayout(getContext());
        addView(mMain);

        mScrollView = new ScrollView(getContext());
        // Id 123 is what the info text's BELOW rule refers to.
        mScrollView.setId(123);
        RelativeLayout.LayoutParams layoutParamsScrollView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsScrollView.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mMain.addView(mScrollView, layoutParamsScrollView);

        mTableLayout = new TableLayout(getContext());
        mTableLayout.setPadding(pading, UIProperties.GetPadding() * 3, pading, 0);
        mScrollView.addView(mTableLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        mInfoText = new TextView(getContext());
        mInfoText.setTextColor(getContext().getResources().getColor(R.color.dialog_description_color));
        mInfoText.setPadding(pading, UIProperties.GetPadding() * 3, pading, 0);
        mInfoText.setGravity(Gravity.CENTER_HORIZONTAL);
        mInfoText.setText(getContext().getResources().getString(R.string.shipping_costs_info));
        mInfoText.setTextSize(textSize);
        RelativeLayout.LayoutParams layoutParamsInfo = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsInfo.addRule(RelativeLayout.BELOW, 123);
        mMain.addView(mInfoText, layoutParamsInfo);

        // shipment methods already listed for another delivery type are not shown again
        List<ShipmentMethod> added = new ArrayList<>();

        for (Map.Entry<DeliveryType, ModelCart> entry : types.entrySet()) {

            Money deliveryFees = null;
            try {
                // Delivery type fee for the current input source. If the lookup throws it stays
                // null, and then no type fee is subtracted in this block's method rows.
                deliveryFees = resources.getArticleProvider().getShipmentFees(entry.getKey(), resources.getArticleProvider().getInputSource().getId());
            } catch (EntityNotFoundException | NullPointerException e) {
                e.printStackTrace();
            }
            Money total = entry.getValue().getCalculatedCart().getCost(CostType.SHIPPING).getGross();
            TableRow row = createView(getDeliveryTypeString(entry.getKey()), total, entry.getValue().getCalculatedCart(), idToProjectManagerMap, null, null, textSize);
            // Number of shipping groups; fees apply once per group, so a 1.00 type fee with two
            // groups becomes 2.00.
            int debounce = entry.getValue().getNumberOfShippingGroups();
            addEntryView(mTableLayout, row);
            Money totalDeliveryFees = null;
            if (deliveryFees != null)
                totalDeliveryFees = deliveryFees.mul(debounce);

            // Point of sale carts get only the delivery type row.
            if (entry.getKey().equals(DeliveryType.POINT_OF_SALES))
                continue;

            for (ShipmentMethod method : entry.getValue().getAllowedShippingMethods()) {
                if (added.contains(method)) {
                    continue;
                }

                // standard delivery is already covered by the delivery type row
                if (method.getId().equals("" + de.brilaro.cewe.xtci.enums.ShipmentMethod.STANDARD_DELIVERY.getId()))
                    continue;

                Money shipmentFee = null;
                Money totalCost = entry.getValue().getCalculatedCart().getCost(CostType.SHIPPING).getGross();

                try {
                    // Method ids are numeric strings mapped to the enum. If the fee lookup throws,
                    // this method gets no row and is not marked as added, so a later delivery type
                    // may still list it.
                    shipmentFee = resources.getArticleProvider().getShipmentFees(de.brilaro.cewe.xtci.enums.ShipmentMethod.fromId(Integer.valueOf(method.getId())), entry.getKey(), resources.getArticleProvider().getInputSource().getId());
                    if (shipmentFee != null)
                        totalCost = totalCost.add(shipmentFee.mul(debounce));
                } catch (EntityNotFoundException | NullPointerException e) {
                    e.printStackTrace();
                    continue;
                }

                if (totalDeliveryFees != null)
                    totalCost = totalCost.subtract(totalDeliveryFees);


                // Example: shipping gross 4.90, method fee 3.00, two groups and type fee 1.00 give
                // 4.90 + 6.00 - 2.00 = 8.90.
                row = createView(getShipmentMethodString(method), totalCost, entry.getValue().getCalculatedCart(), idToProjectManagerMap, deliveryFees, shipmentFee, textSize);

                addEntryView(mTableLayout, row);
                added.add(method);
            }

        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void addEntryView(TableLayout table, TableRow row) {
        // Leaves a gap under each row.
        row.setPadding(0, 0, 0, UIProperties.GetPadding());

        TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;

        table.addView(row, params);
    }

    /**
     * Column 0 holds the name plus one line per shipping group and takes the spare width (weight
     * 1); column 1 holds the formatted total. Delivery type rows pass null for both trailing fees,
     * so their group lines show the plain group shipping gross.
     */
    TableRow createView(String name, Money total, CartOrderpartsCalculations carts, Map<String, String> idToProjectManagerMap, Money acctualDelivery, Money method, float textSize) {
        TableRow row = new TableRow(getContext());
        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        TextView textView = new TextView(getContext());
        textView.setTextSize(textSize);
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        params.column = 0;
        params.weight = 1;
        container.addView(textView);
        row.addView(container, params);
        textView.setMinimumWidth(UIProperties.dipToPix(250));
        textView.setText(name);
        textView.setPadding(0, 0, UIProperties.GetPadding() * 2, 0);
        for (String shippingGroup : carts.getShippingGroups()) {
            TextView s = new TextView(getContext());
            container.addView(s);
            s.setMinimumWidth(UIProperties.dipToPix(250));
            // Per group, the method fee is added once and the type fee subtracted once: a group
            // gross of 2.45 with fees 3.00 and 1.00 shows 4.45. When the groups' grosses sum to
            // the cart's, two such lines add up to the 8.90 row total.
            Money tmp = carts.getShippingGroupCosts(shippingGroup).getCost(CostType.SHIPPING).getGross();
            if (method != null)
                tmp = tmp.add(method);
            if (acctualDelivery != null)
                tmp = tmp.subtract(acctualDelivery);
            s.setText(getContext().getString(R.string.ec_basket_price_for_article, Formatter.formatMoney(getContext(), tmp), idToProjectManagerMap.get(shippingGroup)));
            s.setTextColor(getContext().getResources().getColor(R.color.dialog_description_color));
            s.setPadding(0, 0, UIProperties.GetPadding() * 2, 0);
        }

        TextView tv = new TextView(getContext());
        TableRow.LayoutParams params1 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        params1.column = 1;
        params1.weight = 0;
        row.addView(tv, params1);
        tv.setTextSize(textSize);
        tv.setText(Formatter.formatMoney(getContext(), total));

        return row;
    }

    String getDeliveryTypeString(DeliveryType type) {
        return Formatter.formatDeliveryType(getContext(), resources, type);
    }

    String getShipmentMethodString(ShipmentMethod method) {
        // Returns an empty string when the numeric id maps to no enum value.
        de.brilaro.cewe.xtci.enums.ShipmentMethod t = de.brilaro.cewe.xtci.enums.ShipmentMethod.fromId(Integer.valueOf(method.getId()));
        if (t != null) {
            return Formatter.formatShipmentMethod(getContext(), resources, t);
        }
        return "";
    }
}
