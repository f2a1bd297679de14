/*
 * Carries the error header of an XML response: an error code and an error text, each wrapped in an
 * inner element object rather than held as a bare int or string.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * header for XML responses
 */
@Root(name = "head")
public class Head implements Serializable {
    @Element
    private InnerElementInt errorcode;
    @Element
    private InnerElementString errortext;

    public InnerElementInt getErrorcode() {
        return errorcode;
    }

    public void setErrorcode(InnerElementInt errorcode) {
        this.errorcode = errorcode;
    }

    public InnerElementString getErrortext() {
        return errortext;
    }

    public void setErrortext(InnerElementString errortext) {
        this.errortext = errortext;
    }

}
