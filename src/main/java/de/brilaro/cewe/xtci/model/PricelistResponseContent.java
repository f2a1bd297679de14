package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;

import java.io.Serializable;

public class PricelistResponseContent implements Serializable {
    @Element(name = "articles")
    private Articles articles;
    @Element(name = "add_ons")
    private AddOns addOns;
    @Element(name = "transfers")
    private Transfers transfers;
    @Element(name = "paymethod_fees")
    private PaymethodFees paymethodFees;
    @Element(name = "shipment_method_fees")
    private ShipmentMethodFees shipmentMethodFees;

    public Articles getArticles() {
        return articles;
    }

    public void setArticles(Articles articles) {
        this.articles = articles;
    }

    public AddOns getAddOns() {
        return addOns;
    }

    public void setAddOns(AddOns addOns) {
        this.addOns = addOns;
    }

    public Transfers getTransfers() {
        return transfers;
    }

    public void setTransfers(Transfers transfers) {
        this.transfers = transfers;
    }

    public PaymethodFees getPaymethodFees() {
        return paymethodFees;
    }

    public void setPaymethodFees(PaymethodFees paymethodFees) {
        this.paymethodFees = paymethodFees;
    }

    public ShipmentMethodFees getShipmentMethodFees() {
        return shipmentMethodFees;
    }

    public void setShipmentMethodFees(ShipmentMethodFees shipmentMethodFees) {
        this.shipmentMethodFees = shipmentMethodFees;
    }

}
