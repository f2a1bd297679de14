package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * A text area showing an address; the address is kept beside the HTML it is rendered into.
 */
@Root(name = "htmlwithaddress")
public class AreaHtmlWithAddress extends AreaHtml {
    @Element
    private Address address;
    @Attribute
    private boolean placeholderAddress;

    /**
     * Turns the address of an area into the markup the area shows.
     */
    public interface AddressMarkupGenerator {
        String createMarkup(AreaHtmlWithAddress area);
    }

    AreaHtmlWithAddress() {
    }

    @Override
    AreaHtmlWithAddress copy() {
        AreaHtmlWithAddress r = new AreaHtmlWithAddress();
        r.setHtml(getHtml());
        r.address = address == null ? null : Address.createCopy(address);
        r.placeholderAddress = placeholderAddress;
        r.copyFlags(this);
        return r;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    /**
     * Sets the address and writes the markup the generator makes of it into the text.
     */
    public void setAddress(Address address, AddressMarkupGenerator generator) {
        this.address = address;
        setHtml(address == null ? null : generator.createMarkup(this));
    }

    /**
     * Marks the address as sample values standing in for a real one.
     */
    public void setPlaceholderAddress(boolean placeholder) {
        placeholderAddress = placeholder;
    }

    /**
     * True while the area shows the placeholder text instead of an entered address.
     */
    public boolean isPlaceholderAddress() {
        return placeholderAddress || address == null;
    }

    @Override
    public boolean isEmpty() {
        return placeholderAddress || (address == null && super.isEmpty());
    }

    @Override
    public void hash(HashCalculator c) {
        super.hash(c);
        c.update(address);
        c.update(placeholderAddress);
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && java.util.Objects.equals(address, ((AreaHtmlWithAddress) o).address)
                && placeholderAddress == ((AreaHtmlWithAddress) o).placeholderAddress;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + (address == null ? 0 : address.hashCode());
    }
}
