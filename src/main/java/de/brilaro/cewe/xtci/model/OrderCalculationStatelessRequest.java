/*
 * Represents the stateless variant of the order calculation request, serialized under the same
 * root name ordercalculation_request as OrderCalculationRequest. Instead of inheriting from the
 * order declaration request it declares all order data itself, from group and addresses to order
 * positions, transfer models and discount types. The converting constructor fills it from an
 * OrderCalculationRequest, after which the two objects share the referenced parts. Everything else
 * is plain getters and setters over these fields.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.List;

/**
 * The request for ordercalculation_stateless.
 */
@Root(name = "ordercalculation_request")
public class OrderCalculationStatelessRequest extends ClientRequest implements Serializable {
    /**
     * A Boolean, so it can be null; both isFormBasedPayment and getFormBasedPayment return it.
     */
    @Attribute(name = "form_based_payment")
    private Boolean formBasedPayment;

    /**
     * Defaults to 1; the converting constructor overwrites it with the source request's value.
     */
    @Attribute(name = "shipping_times_enabled")
    private int shippingTimesEnabled = 1;


    /**
     * The order values on the elements number them from 8 to 23, each value used exactly once.
     */
    @Element(name = "billing_address", order = 17)
    private Address billingAddress;

    @Element(name = "shipping_address", order = 18)
    private Address shippingAddress;


    @Element(name = "coupon_campaign", order = 20)
    private CouponCampaign couponCampaign;
    @Element(name = "currency", order = 16)
    private Currency currency;
    @Element(name = "debit_info", order = 22)
    private DebitInfo debitInfo;
    @Element(name = "delivery_type", order = 12)
    private DeliveryType deliveryType;
    @Element(name = "form_based_payment_info", order = 23)
    private FormBasedPaymentInfo formBasedPaymentInfo;
    @Element(name = "group", order = 10)
    private Group group;
    @Element(name = "input_source", order = 11)
    private InputSource inputSource;
    @Element(name = "location", order = 14)
    private Location location;
    @ElementList(entry = "orderposition", order = 21)
    private List<OrderPosition> orderPositions;
    @Element(name = "pay_method", order = 13)
    private PayMethod payMethod;
    /**
     * The only field declared protected, so subclasses and classes in this package can reach it
     * directly; all the others are private.
     */
    @Element(name = "shipment_method", order = 15)
    protected OrderDeclarationShipmentMethod shipmentMethod;

    @Attribute(name = "title")
    private String title;

    @Element(name = "transfer", order = 19)
    private OrderDeclarationTransfer transfer;

    /**
     * The two lists take the lowest order values, 8 and 9.
     */
    @ElementList(order = 8, entry = "transfer_model")
    private List<InnerElementInt> transferModels;
    @ElementList(order = 9, entry = "discount_type")
    private List<InnerElementString> discountTypes;

    /**
     * Leaves every reference field null and shippingTimesEnabled at 1, for callers to fill through
     * the setters.
     */
    public OrderCalculationStatelessRequest() {
    }

    /**
     * Copies references, not objects, so the new request and the source share every referenced
     * value. transferModels and discountTypes become the very same list instances, since
     * OrderCalculationRequest returns its fields directly, and adding to either list changes both
     * requests. A null request fails with a NullPointerException at the first getter call.
     */
    public OrderCalculationStatelessRequest(OrderCalculationRequest request) {
        couponCampaign = request.getCouponCampaign();
        currency = request.getCurrency();
        debitInfo = request.getDebitInfo();
        deliveryType = request.getDeliveryType();
        formBasedPayment = request.isFormBasedPayment();
        formBasedPaymentInfo = request.getFormBasedPaymentInfo();
        group = request.getGroup();
        inputSource = request.getInputSource();
        location = request.getLocation();
        orderPositions = request.getOrderPositions();
        payMethod = request.getPayMethod();
        title = request.getTitle();
        transfer = request.getTransfer();
        transferModels = request.getTransferModels();
        discountTypes = request.getDiscountTypes();
        // Replaces the default of 1 with the source's value, which also starts at 1 in
        // OrderCalculationRequest unless changed.
        shippingTimesEnabled = request.getShippingTimesEnabled();
        shipmentMethod = request.getShipmentMethod();
    }


    public OrderDeclarationShipmentMethod getShipmentMethod() {
        return shipmentMethod;
    }

    public void setShipmentMethod(OrderDeclarationShipmentMethod shipmentMethod) {
        this.shipmentMethod = shipmentMethod;
    }

    public CouponCampaign getCouponCampaign() {
        return couponCampaign;
    }

    public void setCouponCampaign(CouponCampaign couponCampaign) {
        this.couponCampaign = couponCampaign;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Reads the same field as getFormBasedPayment; a caller unboxing a null result into boolean
     * gets a NullPointerException.
     */
    public Boolean isFormBasedPayment() {
        return formBasedPayment;
    }

    public void setFormBasedPayment(Boolean formBasedPayment) {
        this.formBasedPayment = formBasedPayment;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public InputSource getInputSource() {
        return inputSource;
    }

    public void setInputSource(InputSource inputSource) {
        this.inputSource = inputSource;
    }

    public DeliveryType getDeliveryType() {
        return deliveryType;
    }

    public void setDeliveryType(DeliveryType deliveryType) {
        this.deliveryType = deliveryType;
    }

    public PayMethod getPayMethod() {
        return payMethod;
    }

    public void setPayMethod(PayMethod payMethod) {
        this.payMethod = payMethod;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public OrderDeclarationTransfer getTransfer() {
        return transfer;
    }

    public void setTransfer(OrderDeclarationTransfer transfer) {
        this.transfer = transfer;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it affect this request.
     */
    public List<OrderPosition> getOrderPositions() {
        return orderPositions;
    }

    public void setOrderPositions(List<OrderPosition> orderPositions) {
        this.orderPositions = orderPositions;
    }

    public FormBasedPaymentInfo getFormBasedPaymentInfo() {
        return formBasedPaymentInfo;
    }

    public void setFormBasedPaymentInfo(FormBasedPaymentInfo formBasedPaymentInfo) {
        this.formBasedPaymentInfo = formBasedPaymentInfo;
    }

    public Address getBillingAddress() {
        return billingAddress;
    }

    public void setBillingAddress(Address billingAddress) {
        this.billingAddress = billingAddress;
    }

    public Address getShippingAddress() {
        return shippingAddress;
    }

    public void setShippingAddress(Address shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    public DebitInfo getDebitInfo() {
        return debitInfo;
    }

    public void setDebitInfo(DebitInfo debitInfo) {
        this.debitInfo = debitInfo;
    }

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

    /**
     * Reads the same field as isFormBasedPayment, so the two accessors never differ.
     */
    public Boolean getFormBasedPayment() {
        return formBasedPayment;
    }

    /**
     * Always holds a value because the field is a primitive int, 1 unless set otherwise.
     */
    public int getShippingTimesEnabled() {
        return shippingTimesEnabled;
    }

    public void setShippingTimesEnabled(int shippingTimesEnabled) {
        this.shippingTimesEnabled = shippingTimesEnabled;
    }


}
