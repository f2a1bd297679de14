/*
 * Holds the sums returned by an order calculation, each mapped to a child XML element: bill sum,
 * coupon sum and the two tax amounts as integer wrappers, transfer and pay method fee summaries, a
 * shipment method fee summary, shipping times and the list of order positions. The class only
 * stores what is set into it; it computes no totals and does not check that the sums agree with
 * the positions.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.List;

/**
 * A content in the OrderCalculationResponse where the order-sums are made available.
 */
@Root(name = "content")
public class OrderCalculationResponseContent implements Serializable {
    @Element(name = "bill_sum")
    private InnerElementInt billSum;
    @Element
    private TransferSummary transfer;
    /**
     * The element names such as coupon_sum are given explicitly and differ from the Java names, so
     * the XML depends on the name values, not on the field names.
     */
    @Element(name = "coupon_sum")
    private InnerElementInt couponSum;
    /**
     * Uses the same TransferSummary type as transfer, only under the element name paymethod_fee.
     */
    @Element(name = "paymethod_fee")
    private TransferSummary paymethodFee;
    /**
     * Each list entry appears as an orderposition element; the getter returns the stored list
     * itself, not a copy.
     */
    @ElementList(entry = "orderposition")
    private List<OrderPosition> orderpositions;

    @Element(name = "shipment_method_fee")
    private ShipmentMethodFeeSummary shipmentMethodFee;
    @Element(name = "shipping_times")
    private OrderCalculationShippingTimes shippingTimes;
    /**
     * Provincial sales tax and sales tax are separate elements; either stays null while unset.
     */
    @Element(name = "provincial_sales_tax")
    private InnerElementInt provincialSalesTax;
    @Element(name = "sales_tax")
    private InnerElementInt salesTax;

    public InnerElementInt getBillSum() {
        return billSum;
    }

    public void setBillSum(InnerElementInt billSum) {
        this.billSum = billSum;
    }

    public TransferSummary getTransfer() {
        return transfer;
    }

    public void setTransfer(TransferSummary transfer) {
        this.transfer = transfer;
    }

    public List<OrderPosition> getOrderpositions() {
        return orderpositions;
    }

    public void setOrderpositions(List<OrderPosition> orderpositions) {
        this.orderpositions = orderpositions;
    }

    public InnerElementInt getCouponSum() {
        return couponSum;
    }

    public void setCouponSum(InnerElementInt couponSum) {
        this.couponSum = couponSum;
    }

    public TransferSummary getPaymethodFee() {
        return paymethodFee;
    }

    public void setPaymethodFee(TransferSummary paymethodFee) {
        this.paymethodFee = paymethodFee;
    }

    public ShipmentMethodFeeSummary getShipmentMethodFee() {
        return shipmentMethodFee;
    }

    public void setShipmentMethodFee(ShipmentMethodFeeSummary shipmentMethodFee) {
        this.shipmentMethodFee = shipmentMethodFee;
    }

    public OrderCalculationShippingTimes getShippingTimes() {
        return shippingTimes;
    }


    public void setShippingTimes(OrderCalculationShippingTimes shippingTimes) {
        this.shippingTimes = shippingTimes;
    }

    public InnerElementInt getProvincialSalesTax() {
        return provincialSalesTax;
    }

    public void setProvincialSalesTax(InnerElementInt provincialSalesTax) {
        this.provincialSalesTax = provincialSalesTax;
    }

    public InnerElementInt getSalesTax() {
        return salesTax;
    }

    public void setSalesTax(InnerElementInt salesTax) {
        this.salesTax = salesTax;
    }
}
