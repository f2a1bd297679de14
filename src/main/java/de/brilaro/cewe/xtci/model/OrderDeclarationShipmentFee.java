package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * The shipment-method fee the calculation gave.
 */
@Root(name = "shipment_method_fee")
public class OrderDeclarationShipmentFee implements Serializable {
    @Attribute(name = "id")
    private int id;
    @Attribute(name = "price")
    private int price;

    public static OrderDeclarationShipmentFee create(ShipmentMethodFeeSummary fee) {
    OrderDeclarationShipmentFee f = new OrderDeclarationShipmentFee();
    f.id = fee.getId();
    f.price = fee.getPrice();
    return f;
    }
    
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

}
