package de.brilaro.cewe.wdyppm.v20141215;

import de.brilaro.cewe.postcard.migration.v20141215.PostcardMarkupGeneratorV20141215;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * A text showing an address; the address is kept beside the HTML made of it.
 */
@Root(name = "htmlwithaddress")
public class AreaHtmlWithAddress extends AreaHtml {
    @Element
    private Address address;
    @Attribute
    private boolean placeholderAddress;

    AreaHtmlWithAddress() {
    }

    @Override
    AreaHtmlWithAddress copy() {
        AreaHtmlWithAddress r = new AreaHtmlWithAddress();
        r.setHtml(getHtml());
        r.setEmpty(empty);
        r.address = address == null ? null : Address.copyOf(address);
        r.placeholderAddress = placeholderAddress;
        return r;
    }

    public Address getAddress() {
        return address;
    }

    /**
     * Sets the address and the markup the generator makes of it.
     */
    public void setAddress(Address address, PostcardMarkupGeneratorV20141215 generator) {
        this.address = address;
        setHtml(address == null ? null : generator.createMarkup(this));
    }

    public void setPlaceholderAddress(boolean placeholder) {
        placeholderAddress = placeholder;
    }

    public boolean isPlaceholderAddress() {
        return placeholderAddress || address == null;
    }

    @Override
    public void hash(HashCalculator c) {
        super.hash(c);
        c.update(address).update(placeholderAddress);
    }
}
