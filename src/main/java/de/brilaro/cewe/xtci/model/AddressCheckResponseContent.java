package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;

import java.io.Serializable;
import java.util.List;

public class AddressCheckResponseContent implements Serializable {
    @ElementList(entry = "address_error")
    private List<AddressError> addressErrors;
    @Element(name = "addresses")
    private Addresses addresses;

    public List<AddressError> getAddressErrors() {
        return addressErrors;
    }

    public void setAddressErrors(List<AddressError> addressErrors) {
        this.addressErrors = addressErrors;
    }

    public Addresses getAddresses() {
        return addresses;
    }

    public void setAddresses(Addresses addresses) {
        this.addresses = addresses;
    }

}
