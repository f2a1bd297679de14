package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;

import java.io.Serializable;
import java.util.List;

public class ShipmentMethodFees implements Serializable {
    @ElementList(entry = "shipment_method_fee")
    private List<ShipmentMethodFee> shipmentMethodFee;

    public List<ShipmentMethodFee> getShipmentMethodFee() {
        return shipmentMethodFee;
    }

    public void setShipmentMethodFee(List<ShipmentMethodFee> shipmentMethodFee) {
        this.shipmentMethodFee = shipmentMethodFee;
    }

}
