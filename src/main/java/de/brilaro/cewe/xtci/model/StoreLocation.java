package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * A store or pickup point.
 */
@Root(name = "location")
public class StoreLocation implements Serializable {
    @Attribute(name = "id")
    private long id;
    @Attribute(name = "name")
    private String name;
    @Attribute(name = "street")
    private String street;
    @Attribute(name = "zipcode")
    private String zipcode;
    @Attribute(name = "city")
    private String city;
    @Attribute(name = "country")
    private String country;
    @Attribute(name = "latitude")
    private Double latitude;
    @Attribute(name = "longitude")
    private Double longitude;
    @Attribute(name = "distance")
    private Double distance;
    @Attribute(name = "open")
    private Boolean open;
    @Attribute(name = "pickup")
    private Boolean pickup;
    @Element(name = "customer_id")
    private InnerElementInt customerId;
    @Element(name = "keyacc_id")
    private InnerElementInt keyaccId;
    @Element(name = "onsite_printer")
    private OnSitePrinter onSitePrinter;

    public StoreLocation() {
    }
    
    public StoreLocation(StoreLocation o) {
    id = o.id; name = o.name; street = o.street; zipcode = o.zipcode; city = o.city; country = o.country;
    latitude = o.latitude; longitude = o.longitude; distance = o.distance; open = o.open; pickup = o.pickup;
    customerId = o.customerId; keyaccId = o.keyaccId; onSitePrinter = o.onSitePrinter;
    }
    
    /**
    * The location as JSON (the fields that are set).
    */
    public de.brilaro.core.json.JSONObject toJSON() {
    de.brilaro.core.json.JSONObject o = new de.brilaro.core.json.JSONObject();
    o.put("id", id);
    o.put("name", name);
    o.put("street", street);
    o.put("zipcode", zipcode);
    o.put("city", city);
    o.put("country", country);
    o.put("latitude", latitude);
    o.put("longitude", longitude);
    o.put("distance", distance);
    o.put("open", open);
    o.put("pickup", pickup);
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
    l.id = o.optLong("id");
    l.name = o.has("name") ? o.optString("name") : null;
    l.street = o.has("street") ? o.optString("street") : null;
    l.zipcode = o.has("zipcode") ? o.optString("zipcode") : null;
    l.city = o.has("city") ? o.optString("city") : null;
    l.country = o.has("country") ? o.optString("country") : null;
    l.latitude = o.has("latitude") ? o.optDouble("latitude") : null;
    l.longitude = o.has("longitude") ? o.optDouble("longitude") : null;
    l.distance = o.has("distance") ? o.optDouble("distance") : null;
    l.open = o.has("open") ? Boolean.valueOf(o.optString("open")) : null;
    l.pickup = o.has("pickup") ? Boolean.valueOf(o.optString("pickup")) : null;
    l.customerId = o.has("customer_id") ? new InnerElementInt(o.optInt("customer_id")) : null;
    l.keyaccId = o.has("keyacc_id") ? new InnerElementInt(o.optInt("keyacc_id")) : null;
    l.onSitePrinter = o.has("printer_art_ids") ? OnSitePrinter.ofArtIds(o.optJSONArray("printer_art_ids")) : null;
    return l;
    }
    
    public long getId() {
        return id;
    }

    /** The store's customer number at the ordering server (for its price list). */
    public InnerElementInt getCustomerId() {
        return customerId;
    }

    public InnerElementInt getKeyaccId() {
        return keyaccId;
    }

    /** The store's instant-print kiosk and the articles it prints; null for none. */
    public OnSitePrinter getOnSitePrinter() {
        return onSitePrinter;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getZipcode() {
        return zipcode;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public Boolean getOpen() {
        return open;
    }

    public void setOpen(Boolean open) {
        this.open = open;
    }

    public Boolean getPickup() {
        return pickup;
    }

    public void setPickup(Boolean pickup) {
        this.pickup = pickup;
    }

}
