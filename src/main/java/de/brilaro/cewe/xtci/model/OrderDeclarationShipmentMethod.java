package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * The shipment method declared with an order, with the pickup point and the contact it needs.
 */
@Root(name = "shipment_method")
public class OrderDeclarationShipmentMethod implements Serializable {
    @Attribute(name = "id")
    private int id;
    @Attribute(name = "pickup_point_id")
    private String pickupPointId;
    @Attribute(name = "user_id")
    private String userId;
    @Attribute(name = "mobile_phone")
    private String mobilePhone;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPickupPointId() {
        return pickupPointId;
    }

    public void setPickupPointId(String pickupPointId) {
        this.pickupPointId = pickupPointId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

}
