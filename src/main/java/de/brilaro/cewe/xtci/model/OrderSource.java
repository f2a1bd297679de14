package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.List;

/**
 * A channel and delivery type the keyaccount takes orders for, with the pay methods allowed there.
 */
@Root(name = "order_source")
public class OrderSource implements Serializable {
    @Attribute(name = "input_source")
    private int inputSource;
    @Attribute(name = "delivery_type")
    private int deliveryType;
    @ElementList(entry = "permitted_pay_method")
    private List<IDObject> permittedPayMethods;

    /**
    * The ids of the permitted pay methods, or null when none are listed.
    */
    public int[] getPermittedPayMethodsAsArray() {
    if (permittedPayMethods == null) {
    return null;
    }
    int[] r = new int[permittedPayMethods.size()];
    for (int i = 0; i < r.length; i++) {
    r[i] = permittedPayMethods.get(i).getId();
    }
    return r;
    }
    
    public int getInputSource() {
        return inputSource;
    }

    public void setInputSource(int inputSource) {
        this.inputSource = inputSource;
    }

    public int getDeliveryType() {
        return deliveryType;
    }

    public void setDeliveryType(int deliveryType) {
        this.deliveryType = deliveryType;
    }

    public List<IDObject> getPermittedPayMethods() {
        return permittedPayMethods;
    }

    public void setPermittedPayMethods(List<IDObject> permittedPayMethods) {
        this.permittedPayMethods = permittedPayMethods;
    }

}
