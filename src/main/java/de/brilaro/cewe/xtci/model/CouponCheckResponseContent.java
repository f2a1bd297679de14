package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;

import java.io.Serializable;

public class CouponCheckResponseContent implements Serializable {
    @Element(name = "coupons")
    private Coupons coupons;

    public Coupons getCoupons() {
        return coupons;
    }

    public void setCoupons(Coupons coupons) {
        this.coupons = coupons;
    }

}
