package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.List;

@Root(name = "payment")
public class OrderFinishResponsePayment implements Serializable {
    @Element(name = "payment_url")
    private InnerElementString paymentUrl;
    @ElementList(entry = "return_url")
    private List<OrderFinishResponsePaymentReturnUrl> returnUrls;

    public InnerElementString getPaymentUrl() {
        return paymentUrl;
    }

    public void setPaymentUrl(InnerElementString paymentUrl) {
        this.paymentUrl = paymentUrl;
    }

    public List<OrderFinishResponsePaymentReturnUrl> getReturnUrls() {
        return returnUrls;
    }

    public void setReturnUrls(List<OrderFinishResponsePaymentReturnUrl> returnUrls) {
        this.returnUrls = returnUrls;
    }

}
