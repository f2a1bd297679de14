package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;

import java.io.Serializable;
import java.util.List;

public class PaymethodFees implements Serializable {
    @ElementList(entry = "paymethod_fee")
    private List<PaymethodFee> paymethodFee;

    public List<PaymethodFee> getPaymethodFee() {
        return paymethodFee;
    }

    public void setPaymethodFee(List<PaymethodFee> paymethodFee) {
        this.paymethodFee = paymethodFee;
    }

}
