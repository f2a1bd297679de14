package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;

import java.io.Serializable;
import java.util.List;

public class Coupons implements Serializable {
    @ElementList(entry = "coupon")
    private List<Coupon> coupons;

    public List<Coupon> getCoupons() {
        return coupons;
    }

    public void setCoupons(List<Coupon> coupons) {
        this.coupons = coupons;
    }

}
