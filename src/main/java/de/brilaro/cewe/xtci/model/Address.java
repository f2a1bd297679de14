package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * A billing or shipping address of a user.
 */
@Root(name = "address")
public class Address implements Serializable, Cloneable {
    @Attribute(name = "id")
    private long id;
    @Attribute(name = "no")
    private int no;
    @Attribute(name = "type")
    private String type;
    @Attribute(name = "status")
    private String status;
    @Attribute(name = "action")
    private String action;
    @Attribute(name = "salutation")
    private String salutation;
    @Attribute(name = "title")
    private String title;
    @Attribute(name = "firstname")
    private String firstname;
    @Attribute(name = "middle_name")
    private String middle_name;
    @Attribute(name = "lastname")
    private String lastname;
    @Attribute(name = "company")
    private String company;
    @Attribute(name = "street")
    private String street;
    @Attribute(name = "house_no")
    private String house_no;
    @Attribute(name = "house_no_additional")
    private String house_no_additional;
    @Attribute(name = "zip")
    private String zip;
    @Attribute(name = "city")
    private String city;
    @Attribute(name = "area")
    private String area;
    @Attribute(name = "state_province")
    private String stateProvince;
    @Attribute(name = "country")
    private String country;
    @Attribute(name = "iso_country")
    private String isoCountry;
    @Attribute(name = "phone")
    private String phone;
    @Attribute(name = "mobile_phone")
    private String mobilePhone;
    @Attribute(name = "fax")
    private String fax;
    @Attribute(name = "birthdate")
    private String birthdate;
    @Attribute(name = "private_tax_no")
    private String privateTaxNo;
    @Attribute(name = "company_tax_no")
    private String companyTaxNo;
    @Attribute(name = "company_register_no")
    private String companyRegisterNo;
    @Attribute(name = "layout")
    private String layout;
    @Element(name = "address_error")
    private AddressError error;

    public Address() {
    }

    /**
     * A reference to an address of the user's account by its id (as orders name their addresses).
     */
    public Address(Long id) {
        this.id = id;
    }
    
    public Address(Address o) {
    id = o.id; no = o.no; type = o.type; status = o.status; action = o.action; salutation = o.salutation;
    title = o.title; firstname = o.firstname; middle_name = o.middle_name; lastname = o.lastname;
    company = o.company; street = o.street; house_no = o.house_no; house_no_additional = o.house_no_additional;
    zip = o.zip; city = o.city; area = o.area; stateProvince = o.stateProvince; country = o.country;
    isoCountry = o.isoCountry; phone = o.phone; mobilePhone = o.mobilePhone; fax = o.fax;
    birthdate = o.birthdate; privateTaxNo = o.privateTaxNo; companyTaxNo = o.companyTaxNo;
    companyRegisterNo = o.companyRegisterNo; layout = o.layout; error = o.error;
    }
    
    @Override
    public Address clone() {
    return new Address(this);
    }
    
    public de.brilaro.cewe.xtci.enums.AddressEnums.Type getAddressType() {
    return de.brilaro.cewe.xtci.enums.AddressEnums.Type.fromId(type);
    }
    
    /**
    * Sets every null text field that a user fills in to "".
    */
    public void fillNullWithEmptyStrings() {
    if (salutation == null) salutation = "";
    if (title == null) title = "";
    if (firstname == null) firstname = "";
    if (middle_name == null) middle_name = "";
    if (lastname == null) lastname = "";
    if (company == null) company = "";
    if (street == null) street = "";
    if (house_no == null) house_no = "";
    if (house_no_additional == null) house_no_additional = "";
    if (zip == null) zip = "";
    if (city == null) city = "";
    if (area == null) area = "";
    if (stateProvince == null) stateProvince = "";
    if (country == null) country = "";
    if (phone == null) phone = "";
    if (mobilePhone == null) mobilePhone = "";
    if (fax == null) fax = "";
    if (birthdate == null) birthdate = "";
    }
    
    /**
    * Compares what a person writes on an envelope (name, company, street, house number, zip, city,
    * area, state, country); ids, numbers, type and status do not take part. Null and "" are alike.
    */
    public boolean equalsJustByPlainAddressData(Address o) {
    if (o == null) {
    return false;
    }
    return same(salutation, o.salutation) && same(title, o.title) && same(firstname, o.firstname)
    && same(middle_name, o.middle_name) && same(lastname, o.lastname) && same(company, o.company)
    && same(street, o.street) && same(house_no, o.house_no)
    && same(house_no_additional, o.house_no_additional) && same(zip, o.zip) && same(city, o.city)
    && same(area, o.area) && same(stateProvince, o.stateProvince) && same(country, o.country)
    && same(isoCountry, o.isoCountry);
    }
    
    private static boolean same(String a, String b) {
    return (a == null ? "" : a).equals(b == null ? "" : b);
    }
    
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getNo() {
        return no;
    }

    public void setNo(int no) {
        this.no = no;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getSalutation() {
        return salutation;
    }

    public void setSalutation(String salutation) {
        this.salutation = salutation;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getMiddle_name() {
        return middle_name;
    }

    public void setMiddle_name(String middle_name) {
        this.middle_name = middle_name;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getHouse_no() {
        return house_no;
    }

    public void setHouse_no(String house_no) {
        this.house_no = house_no;
    }

    public String getHouse_no_additional() {
        return house_no_additional;
    }

    public void setHouse_no_additional(String house_no_additional) {
        this.house_no_additional = house_no_additional;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getStateProvince() {
        return stateProvince;
    }

    public void setStateProvince(String stateProvince) {
        this.stateProvince = stateProvince;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getIsoCountry() {
        return isoCountry;
    }

    public void setIsoCountry(String isoCountry) {
        this.isoCountry = isoCountry;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(String birthdate) {
        this.birthdate = birthdate;
    }

    public String getPrivateTaxNo() {
        return privateTaxNo;
    }

    public void setPrivateTaxNo(String privateTaxNo) {
        this.privateTaxNo = privateTaxNo;
    }

    public String getCompanyTaxNo() {
        return companyTaxNo;
    }

    public void setCompanyTaxNo(String companyTaxNo) {
        this.companyTaxNo = companyTaxNo;
    }

    public String getCompanyRegisterNo() {
        return companyRegisterNo;
    }

    public void setCompanyRegisterNo(String companyRegisterNo) {
        this.companyRegisterNo = companyRegisterNo;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public AddressError getError() {
        return error;
    }

    public void setError(AddressError error) {
        this.error = error;
    }

}
