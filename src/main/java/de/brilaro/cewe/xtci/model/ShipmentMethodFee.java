package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

@Root(name = "shipment_method_fee")
public class ShipmentMethodFee implements Serializable {
    @Attribute(name = "shipment_method_id")
    private String shipmentMethodId;
    @Element(name = "base_prices")
    private Prices basePrices;

    public String getShipmentMethodId() {
        return shipmentMethodId;
    }

    public void setShipmentMethodId(String shipmentMethodId) {
        this.shipmentMethodId = shipmentMethodId;
    }

    public Prices getBasePrices() {
        return basePrices;
    }

    public void setBasePrices(Prices basePrices) {
        this.basePrices = basePrices;
    }

}
