package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * A store or pickup point: its ids (the store's id string and its location number), address, position, distance
 * from the point searched around, and what it offers. Each value is an element of its own; absent ones are null.
 */
@Root(name = "location")
public class StoreLocation implements Serializable {
    @Element(name = "id")
    private InnerElementString id;
    @Element(name = "loc_id")
    private InnerElementInt locId;
    @Element(name = "name")
    private InnerElementString name;
    @Element(name = "street")
    private InnerElementString street;
    @Element(name = "zip")
    private InnerElementString zip;
    @Element(name = "city")
    private InnerElementString city;
    @Element(name = "country")
    private InnerElementString country;
    @Element(name = "phone")
    private InnerElementString phone;
    @Element(name = "latitude")
    private InnerElementDouble latitude;
    @Element(name = "longitude")
    private InnerElementDouble longitude;
    @Element(name = "distance")
    private InnerElementDouble distance;
    @Element(name = "open")
    private InnerElementBoolean open;
    @Element(name = "pickup")
    private InnerElementBoolean pickup;
    @Element(name = "customer_id")
    private InnerElementInt customerId;
    @Element(name = "keyacc_id")
    private InnerElementInt keyaccId;
    @Element(name = "onsite_printer")
    private OnSitePrinter onSitePrinter;

    public StoreLocation() {
    }

    public StoreLocation(StoreLocation o) {
        id = o.id; locId = o.locId; name = o.name; street = o.street; zip = o.zip; city = o.city; country = o.country;
        phone = o.phone; latitude = o.latitude; longitude = o.longitude; distance = o.distance; open = o.open; pickup = o.pickup;
        customerId = o.customerId; keyaccId = o.keyaccId; onSitePrinter = o.onSitePrinter;
    }

    /**
     * The location as JSON (the fields that are set).
     */
    public de.brilaro.core.json.JSONObject toJSON() {
        de.brilaro.core.json.JSONObject o = new de.brilaro.core.json.JSONObject();
        o.put("id", id == null ? null : id.getValue());
        o.put("loc_id", locId == null ? null : locId.getValue());
        o.put("name", name == null ? null : name.getValue());
        o.put("street", street == null ? null : street.getValue());
        o.put("zip", zip == null ? null : zip.getValue());
        o.put("city", city == null ? null : city.getValue());
        o.put("country", country == null ? null : country.getValue());
        o.put("phone", phone == null ? null : phone.getValue());
        o.put("latitude", latitude == null ? null : latitude.getValue());
        o.put("longitude", longitude == null ? null : longitude.getValue());
        o.put("distance", distance == null ? null : distance.getValue());
        o.put("open", open == null ? null : open.isValue());
        o.put("pickup", pickup == null ? null : pickup.isValue());
        o.put("customer_id", customerId == null ? null : customerId.getValue());
        o.put("keyacc_id", keyaccId == null ? null : keyaccId.getValue());
        o.put("printer_art_ids", onSitePrinter == null ? null : onSitePrinter.getArtIds());
        return o;
    }

    /**
     * A location from toJSON's form; null for null.
     */
    public static StoreLocation fromJSON(de.brilaro.core.json.JSONObject o) {
        if (o == null) {
            return null;
        }
        StoreLocation l = new StoreLocation();
        l.id = o.has("id") ? new InnerElementString(o.optString("id")) : null;
        l.locId = o.has("loc_id") ? new InnerElementInt(o.optInt("loc_id")) : null;
        l.name = str(o, "name");
        l.street = str(o, "street");
        l.zip = str(o, "zip");
        l.city = str(o, "city");
        l.country = str(o, "country");
        l.phone = str(o, "phone");
        l.latitude = o.has("latitude") ? new InnerElementDouble(o.optDouble("latitude")) : null;
        l.longitude = o.has("longitude") ? new InnerElementDouble(o.optDouble("longitude")) : null;
        l.distance = o.has("distance") ? new InnerElementDouble(o.optDouble("distance")) : null;
        l.open = o.has("open") ? new InnerElementBoolean(Boolean.parseBoolean(o.optString("open"))) : null;
        l.pickup = o.has("pickup") ? new InnerElementBoolean(Boolean.parseBoolean(o.optString("pickup"))) : null;
        l.customerId = o.has("customer_id") ? new InnerElementInt(o.optInt("customer_id")) : null;
        l.keyaccId = o.has("keyacc_id") ? new InnerElementInt(o.optInt("keyacc_id")) : null;
        l.onSitePrinter = o.has("printer_art_ids") ? OnSitePrinter.ofArtIds(o.optJSONArray("printer_art_ids")) : null;
        return l;
    }

    private static InnerElementString str(de.brilaro.core.json.JSONObject o, String key) {
        return o.has(key) ? new InnerElementString(o.optString(key)) : null;
    }

    public InnerElementString getId() {
        return id;
    }

    public void setId(InnerElementString id) {
        this.id = id;
    }

    /**
     * The store's location number (what the account keeps as the last store).
     */
    public InnerElementInt getLocId() {
        return locId;
    }

    public void setLocId(InnerElementInt locId) {
        this.locId = locId;
    }

    public InnerElementString getName() {
        return name;
    }

    public void setName(InnerElementString name) {
        this.name = name;
    }

    public InnerElementString getStreet() {
        return street;
    }

    public void setStreet(InnerElementString street) {
        this.street = street;
    }

    public InnerElementString getZip() {
        return zip;
    }

    public void setZip(InnerElementString zip) {
        this.zip = zip;
    }

    public InnerElementString getCity() {
        return city;
    }

    public void setCity(InnerElementString city) {
        this.city = city;
    }

    public InnerElementString getCountry() {
        return country;
    }

    public void setCountry(InnerElementString country) {
        this.country = country;
    }

    public InnerElementString getPhone() {
        return phone;
    }

    public void setPhone(InnerElementString phone) {
        this.phone = phone;
    }

    public InnerElementDouble getLatitude() {
        return latitude;
    }

    public void setLatitude(InnerElementDouble latitude) {
        this.latitude = latitude;
    }

    public InnerElementDouble getLongitude() {
        return longitude;
    }

    public void setLongitude(InnerElementDouble longitude) {
        this.longitude = longitude;
    }

    /**
     * The distance in km from the point searched around.
     */
    public InnerElementDouble getDistance() {
        return distance;
    }

    public void setDistance(InnerElementDouble distance) {
        this.distance = distance;
    }

    public InnerElementBoolean getOpen() {
        return open;
    }

    public void setOpen(InnerElementBoolean open) {
        this.open = open;
    }

    public InnerElementBoolean getPickup() {
        return pickup;
    }

    public void setPickup(InnerElementBoolean pickup) {
        this.pickup = pickup;
    }

    public InnerElementInt getCustomerId() {
        return customerId;
    }

    public void setCustomerId(InnerElementInt customerId) {
        this.customerId = customerId;
    }

    public InnerElementInt getKeyaccId() {
        return keyaccId;
    }

    public void setKeyaccId(InnerElementInt keyaccId) {
        this.keyaccId = keyaccId;
    }

    public OnSitePrinter getOnSitePrinter() {
        return onSitePrinter;
    }

    public void setOnSitePrinter(OnSitePrinter onSitePrinter) {
        this.onSitePrinter = onSitePrinter;
    }

    @Override
    public String toString() {
        return "StoreLocation(" + (locId == null ? "?" : locId.getValue()) + " " + (name == null ? "" : name.getValue()) + ")";
    }
}
