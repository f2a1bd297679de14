package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;

import java.io.Serializable;
import java.util.List;

public class PayMethods implements Serializable {
    @ElementList(entry = "pay_method")
    private List<PayMethod> paymethods;

    public List<PayMethod> getPaymethods() {
        return paymethods;
    }

    public void setPaymethods(List<PayMethod> paymethods) {
        this.paymethods = paymethods;
    }

}
