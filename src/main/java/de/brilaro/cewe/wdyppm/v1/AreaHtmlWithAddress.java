package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * A text area showing an address; the address is kept beside the HTML it is rendered into.
 */
@Root(name = "htmlwithaddress")
public class AreaHtmlWithAddress extends AreaHtml {
    @Element
    private Address address;

    AreaHtmlWithAddress() {
    }

    @Override
    AreaHtmlWithAddress copy() {
        AreaHtmlWithAddress r = new AreaHtmlWithAddress();
        r.setHtml(getHtml());
        r.address = Address.createCopy(address);
        return r;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    /**
     * True while the area shows the placeholder text instead of an entered address.
     */
    public boolean isPlaceholderAddress() {
        return address == null;
    }

    @Override
    public boolean isEmpty() {
        return address == null && super.isEmpty();
    }

    @Override
    public void hash(HashCalculator c) {
        super.hash(c);
        c.update(address);
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && java.util.Objects.equals(address, ((AreaHtmlWithAddress) o).address);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + (address == null ? 0 : address.hashCode());
    }
}
