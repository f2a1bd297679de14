/*
 * Mutable holder for the cart data shown on the cart screen: totals, delivery type, project and
 * photopack models, the calculated cart and the allowed shipping methods. Apart from counting
 * shipping groups in the calculated cart, it only stores and returns values.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.model.ShipmentMethod;
import de.brilaro.core.i18n.Money;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.OrderWithPartsCalculation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Container class for model data about the shopping cart.
 */
public class ModelCart {

    /**
     * Totals and delivery type stay null until their setters are called.
     */
    private Money mTotal;
    private Money mTotalCouponRefund;
    private DeliveryType mDeliveryType;
    /**
     * The project and photopack lists start empty rather than null, but the setters may replace
     * them with any list, including null. Getters return the stored list itself, so changes made
     * by callers show up here.
     */
    private List<ModelProject> mProjects = new ArrayList<>();
    private CartOrderpartsCalculations mCalculatedCart;
    /**
     * Stays null until set; no default set is created.
     */
    private Set<ShipmentMethod> mAllowedShippingMethods;
    private List<ModelPhotopack> mPhotopackModels = new ArrayList<>();

    public Money getTotal() {
        return mTotal;
    }

    public void setTotal(Money mTotal) {
        this.mTotal = mTotal;
    }

    public List<ModelProject> getProjects() {
        return mProjects;
    }

    public void setProjects(List<ModelProject> mProjects) {
        this.mProjects = mProjects;
    }

    public DeliveryType getDeliveryType() {
        return mDeliveryType;
    }

    public void setDeliveryType(DeliveryType mDeliveryType) {
        this.mDeliveryType = mDeliveryType;
    }

    public CartOrderpartsCalculations getCalculatedCart() {
        return mCalculatedCart;
    }

    /**
     * Counts the distinct shipping groups across the calculated orders, looking up each order's
     * group by its content id. With no calculated cart the result is 0. Example: orders whose
     * groups are A, B and A build the list A, B, so the result is 2.
     */
    public int getNumberOfShippingGroups() {
        ArrayList<String> mNOfShipmentGroup = new ArrayList<>();
        if (mCalculatedCart != null) {
            for (OrderWithPartsCalculation projectPartFull : mCalculatedCart.getOrders()) {
                if (!mNOfShipmentGroup.contains(mCalculatedCart.getShippingGroupOfContent(projectPartFull.getContentId()))) {
                    mNOfShipmentGroup.add(mCalculatedCart.getShippingGroupOfContent(projectPartFull.getContentId()));
                }
            }
        }
        return mNOfShipmentGroup.size();
    }

    public void setCalculatedCart(CartOrderpartsCalculations cartPartsCalculations) {
        this.mCalculatedCart = cartPartsCalculations;
    }

    public Money getTotalCouponRefund() {
        return mTotalCouponRefund;
    }

    public void setTotalCouponRefund(Money mTotalCouponRefund) {
        this.mTotalCouponRefund = mTotalCouponRefund;
    }

    public void setAllowedShippingMethods(Set<ShipmentMethod> allowedShippingMethods) {
        this.mAllowedShippingMethods = allowedShippingMethods;
    }

    public Set<ShipmentMethod> getAllowedShippingMethods() {
        return mAllowedShippingMethods;
    }

    public List<ModelPhotopack> getPhotopackModels() {
        return mPhotopackModels;
    }

    public void setPhotopackModels(List<ModelPhotopack> photopackModels) {
        this.mPhotopackModels = photopackModels;
    }

}
