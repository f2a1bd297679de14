package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;

import java.io.Serializable;

public class TermsResponseContent implements Serializable {
    @Element(name = "terms")
    private InnerElementString terms;
    @Element(name = "url")
    private InnerElementString url;

    public InnerElementString getTerms() {
        return terms;
    }

    public void setTerms(InnerElementString terms) {
        this.terms = terms;
    }

    public InnerElementString getUrl() {
        return url;
    }

    public void setUrl(InnerElementString url) {
        this.url = url;
    }

}
