package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;


@Root(name = "couponcheck")
public class CouponCheckResponse extends XTCIResponse {
    @Element(name = "content")
    private CouponCheckResponseContent content;

    public CouponCheckResponseContent getContent() {
        return content;
    }

    public void setContent(CouponCheckResponseContent content) {
        this.content = content;
    }

}
