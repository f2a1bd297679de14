package de.brilaro.cewe.wdyppm.v20141215;

import de.brilaro.xml.serializer.reflection.Root;

/**
 * The postal address of the 2014-12-15 model; its fields are those of the current model.
 */
@Root(name = "address")
public class Address extends de.brilaro.cewe.wdyppm.v1.Address {

    static Address copyOf(Address a) {
        Address r = new Address();
        de.brilaro.cewe.wdyppm.v1.Address c = de.brilaro.cewe.wdyppm.v1.Address.createCopy(a);
        r.setSalutation(c.getSalutation());
        r.setTitle(c.getTitle());
        r.setFirstname(c.getFirstname());
        r.setLastname(c.getLastname());
        r.setCompany(c.getCompany());
        r.setStreet(c.getStreet());
        r.setZip(c.getZip());
        r.setCity(c.getCity());
        r.setCityPart(c.getCityPart());
        r.setCountry(c.getCountry());
        r.setIsoCountry(c.getIsoCountry());
        r.setStateProvince(c.getStateProvince());
        r.setHouse_no(c.getHouse_no());
        r.setLayout(c.getLayout());
        return r;
    }
}
