/*
 * Extends the order declaration request with what an order calculation needs: lists of transfer
 * models and discount types, a shipping-times flag and an optional full-check flag. copy() builds
 * a new request from the inherited fields plus these, so a caller can alter the copy's two lists
 * without touching the original's.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * The request for ordercalculation.
 */
@Root(name = "ordercalculation_request")
public class OrderCalculationRequest extends OrderDeclarationRequest {
    @ElementList(order = 2, entry = "transfer_model")
    private List<InnerElementInt> transferModels;
    @ElementList(order = 3, entry = "discount_type")
    private List<InnerElementString> discountTypes;
    /**
     * An int defaulting to 1, so the attribute always has a value, whereas fullCheck is a Boolean
     * that stays null until set.
     */
    @Attribute(name = "shipping_times_enabled")
    private int shippingTimesEnabled = 1;

    @Attribute(name = "full_check")
    private Boolean fullCheck;

    public List<InnerElementInt> getTransferModels() {
        return transferModels;
    }

    public void setTransferModels(List<InnerElementInt> transferModels) {
        this.transferModels = transferModels;
    }

    public List<InnerElementString> getDiscountTypes() {
        return discountTypes;
    }

    public void setDiscountTypes(List<InnerElementString> discountTypes) {
        this.discountTypes = discountTypes;
    }

    public int getShippingTimesEnabled() {
        return shippingTimesEnabled;
    }

    public void setShippingTimesEnabled(int shippingTimesEnabled) {
        this.shippingTimesEnabled = shippingTimesEnabled;
    }

    public Boolean getFullCheck() {
        return fullCheck;
    }

    public void setFullCheck(Boolean fullCheck) {
        this.fullCheck = fullCheck;
    }

    /**
     * Creates a shallow copy; only the transfer model and discount type lists are copied.
     */
    @Override
    public OrderCalculationRequest copy() {
        // Fields are assigned one by one, so a field added to this class or its parent must also
        // be added here or the copy silently drops it.
        OrderCalculationRequest result = new OrderCalculationRequest();
        result.billingAddress = billingAddress;
        result.couponCampaign = couponCampaign;
        result.currency = currency;
        result.debitInfo = debitInfo;
        result.deliveryType = deliveryType;
        result.formBasedPayment = formBasedPayment;
        result.formBasedPaymentInfo = formBasedPaymentInfo;
        result.group = group;
        result.inputSource = inputSource;
        result.location = location;
        // The order positions object is assigned, not copied, so original and copy share it and a
        // change made through either shows in both.
        result.orderPositions = orderPositions;
        result.payMethod = payMethod;
        result.shippingAddress = shippingAddress;
        result.title = title;
        result.transfer = transfer;
        result.fullCheck = fullCheck;
        result.shippingTimesEnabled = shippingTimesEnabled;
        result.shipmentMethodFee = shipmentMethodFee;
        result.shipmentMethod = shipmentMethod;
        result.checkForDuplicates = checkForDuplicates;
        // The new ArrayLists copy the list structure only; the inner element objects inside are
        // still shared, and a null list stays null in the copy.
        if(transferModels != null) {
            result.transferModels = new ArrayList<>(transferModels);
        }
        if(discountTypes != null) {
            result.discountTypes = new ArrayList<>(discountTypes);
        }
        return result;
    }
}
