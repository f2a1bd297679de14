package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * A postal address printed on a product (the recipient of a postcard).
 */
@Root(name = "address")
public class Address implements Hashable {
    @Attribute
    private String salutation;
    @Attribute
    private String title;
    @Attribute
    private String firstname;
    @Attribute
    private String lastname;
    @Attribute
    private String company;
    @Attribute
    private String street;
    @Attribute
    private String zip;
    @Attribute
    private String city;
    @Attribute
    private String cityPart;
    @Attribute
    private String country;
    @Attribute
    private String isoCountry;
    @Attribute
    private String stateProvince;
    @Attribute
    private String house_no;
    /** The address layout: "company" or the private one (null). */
    @Attribute
    private String layout;

    public Address() {
    }

    public static Address createCopy(Address a) {
        if (a == null) {
            return null;
        }
        Address r = new Address();
        r.salutation = a.salutation;
        r.title = a.title;
        r.firstname = a.firstname;
        r.lastname = a.lastname;
        r.company = a.company;
        r.street = a.street;
        r.zip = a.zip;
        r.city = a.city;
        r.cityPart = a.cityPart;
        r.country = a.country;
        r.isoCountry = a.isoCountry;
        r.stateProvince = a.stateProvince;
        r.house_no = a.house_no;
        r.layout = a.layout;
        return r;
    }

    public String getSalutation() { return salutation; }
    public void setSalutation(String v) { salutation = v; }
    public String getTitle() { return title; }
    public void setTitle(String v) { title = v; }
    public String getFirstname() { return firstname; }
    public void setFirstname(String v) { firstname = v; }
    public String getLastname() { return lastname; }
    public void setLastname(String v) { lastname = v; }
    public String getCompany() { return company; }
    public void setCompany(String v) { company = v; }
    public String getStreet() { return street; }
    public void setStreet(String v) { street = v; }
    public String getZip() { return zip; }
    public void setZip(String v) { zip = v; }
    public String getCity() { return city; }
    public void setCity(String v) { city = v; }
    public String getCityPart() { return cityPart; }
    public void setCityPart(String v) { cityPart = v; }
    public String getCountry() { return country; }
    public void setCountry(String v) { country = v; }
    public String getIsoCountry() { return isoCountry; }
    public void setIsoCountry(String v) { isoCountry = v; }
    public String getStateProvince() { return stateProvince; }
    public void setStateProvince(String v) { stateProvince = v; }
    public String getHouse_no() { return house_no; }
    public void setHouse_no(String v) { house_no = v; }
    public String getLayout() { return layout; }
    public void setLayout(String v) { layout = v; }

    private String[] fields() {
        return new String[]{salutation, title, firstname, lastname, company, street, zip, city, cityPart, country, isoCountry, stateProvince, house_no, layout};
    }

    @Override
    public void hash(HashCalculator c) {
        for (String s : fields()) {
            c.update(s);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Address && java.util.Arrays.equals(fields(), ((Address) o).fields());
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(fields());
    }
}
