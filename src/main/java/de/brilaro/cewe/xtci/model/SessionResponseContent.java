package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;

import java.io.Serializable;

public class SessionResponseContent implements Serializable {
    @Element(name = "ocsid")
    private InnerElementString ocsid;
    @Element(name = "valid_until")
    private InnerElementDate validUntil;

    public InnerElementString getOcsid() {
        return ocsid;
    }

    public void setOcsid(InnerElementString ocsid) {
        this.ocsid = ocsid;
    }

    public InnerElementDate getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(InnerElementDate validUntil) {
        this.validUntil = validUntil;
    }

}
