package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;

import java.io.Serializable;
import java.util.List;

public class OrderCalculationShippingTimes implements Serializable {
    @ElementList(entry = "shipping_time")
    private List<OrderCalculationShippingTime> shippingTimes;

    public List<OrderCalculationShippingTime> getShippingTimes() {
        return shippingTimes;
    }

    public void setShippingTimes(List<OrderCalculationShippingTime> shippingTimes) {
        this.shippingTimes = shippingTimes;
    }

}
