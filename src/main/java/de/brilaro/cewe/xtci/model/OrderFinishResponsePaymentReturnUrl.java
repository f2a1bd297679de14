package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.Text;

import java.io.Serializable;

/**
 * A URL the payment provider returns to, typed success or failure.
 */
@Root(name = "return_url")
public class OrderFinishResponsePaymentReturnUrl implements Serializable {
    @Attribute(name = "type")
    private String type;
    @Text
    private String value;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
