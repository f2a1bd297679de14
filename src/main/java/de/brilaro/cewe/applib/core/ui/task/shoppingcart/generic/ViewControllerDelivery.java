package de.brilaro.cewe.applib.core.ui.task.shoppingcart.generic;

import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelCart;
import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The delivery choice of the cart: one entry per delivery type the cart allows, with the total of the cart for
 * that type. Choosing one tells the listener.
 */
public class ViewControllerDelivery extends LinearLayout {

    public interface IViewControllerDelivery {
        /**
         * @param shipmentMethod a special shipment method chosen with the delivery type, else null
         */
        void onChangeDelivery(DeliveryType deliveryType, ShipmentMethod shipmentMethod);
    }

    private final UIController<?> mController;
    private final ServicePermissions<?> mPermissions;
    private final RadioGroup mGroup;
    private final List<DeliveryType> mTypes = new ArrayList<>();
    private IViewControllerDelivery mListener;
    private boolean mUpdating;

    public ViewControllerDelivery(UIController<?> controller, ServicePermissions<?> permissions) {
        super(controller.getContext());
        mController = controller;
        mPermissions = permissions;
        setOrientation(VERTICAL);
        addView(new ViewTitle(controller, R.string.libcewe1_priceview_title_delivery));
        mGroup = new RadioGroup(getContext());
        addView(mGroup);
        mGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (!mUpdating && mListener != null && checkedId >= 0 && checkedId < mTypes.size()) {
                mListener.onChangeDelivery(mTypes.get(checkedId), null);
            }
        });
    }

    public void setListener(IViewControllerDelivery listener) {
        mListener = listener;
    }

    /**
     * Shows the delivery types of the models; the first one is checked.
     */
    public void update(Map<DeliveryType, ModelCart> models) {
        mUpdating = true;
        try {
            mGroup.clearCheck();
            mGroup.removeAllViews();
            mTypes.clear();
            for (Map.Entry<DeliveryType, ModelCart> e : models.entrySet()) {
                RadioButton rb = new RadioButton(getContext());
                rb.setId(mTypes.size());
                String total = e.getValue().getTotal() == null ? "" : " (" + Formatter.formatMoney(getContext(), e.getValue().getTotal()) + ")";
                rb.setText(getContext().getString(e.getKey() == DeliveryType.POINT_OF_SALES ? R.string.cart_delivery_store : R.string.cart_delivery_mail) + total);
                mTypes.add(e.getKey());
                mGroup.addView(rb);
            }
            if (!mTypes.isEmpty()) {
                mGroup.check(0);
            }
        } finally {
            mUpdating = false;
        }
    }
}
