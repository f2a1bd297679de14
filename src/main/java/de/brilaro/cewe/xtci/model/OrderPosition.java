package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One article of an order: quantity, price and the parts that make it.
 */
@Root(name = "orderposition")
public class OrderPosition implements Serializable {
    @Attribute(name = "pos")
    private Integer pos;
    @Attribute(name = "art_id")
    private Integer artId;
    @Attribute(name = "quantity")
    private Integer quantity;
    @Attribute(name = "price")
    private Integer price;
    @Attribute(name = "discount_type")
    private String discountType;
    @Attribute(name = "discount_level")
    private int discountLevel;
    @Attribute(name = "title")
    private String title;
    @Attribute(name = "archive")
    private Boolean archive;
    @Attribute(name = "optimize")
    private Boolean optimize;
    @Attribute(name = "lab_montage")
    private Boolean labMontage;
    @Attribute(name = "units_per_mm")
    private Integer unitsPerMM;
    @Attribute(name = "bleed_difference")
    private Integer bleedDifference;
    @Attribute(name = "pages")
    private Integer pages;
    @Attribute(name = "content_id")
    private String contentId;
    @Element(name = "properties")
    private OrderPositionProperties properties;
    @Element(name = "parts")
    private OrderPositionParts parts;
    /** The id of the user's address the position is shipped to (postcards). */
    @Attribute(name = "shipping_address_id")
    private Long shippingAddress;

    private transient Object wdyOrderPayload;
    
    public OrderPosition() {
    parts = new OrderPositionParts();
    parts.setParts(new ArrayList<OrderPositionPart>());
    }
    
    /**
    * Starts an empty part list (replacing one there was).
    */
    public void initParts() {
    parts = new OrderPositionParts();
    parts.setParts(new ArrayList<OrderPositionPart>());
    }
    
    /**
    * Starts an empty property list (replacing one there was).
    */
    public void initProperties() {
    properties = new OrderPositionProperties();
    properties.setProperties(new ArrayList<OrderPositionProperty>());
    }
    
    public void addProperty(OrderPositionProperty property) {
    if (properties == null || properties.getProperties() == null) {
    initProperties();
    }
    properties.getProperties().add(property);
    }
    
    public Object getWdyOrderPayload() {
    return wdyOrderPayload;
    }
    
    public void setWdyOrderPayload(Object wdyOrderPayload) {
    this.wdyOrderPayload = wdyOrderPayload;
    }
    
    /**
    * A copy with its own part list (the parts themselves are shared) and the same payload.
    */
    public OrderPosition copy() {
    OrderPosition c = new OrderPosition();
    c.pos = pos; c.artId = artId; c.quantity = quantity; c.price = price; c.discountType = discountType;
    c.discountLevel = discountLevel; c.title = title; c.archive = archive; c.optimize = optimize;
    c.labMontage = labMontage; c.unitsPerMM = unitsPerMM; c.wdyOrderPayload = wdyOrderPayload;
    c.shippingAddress = shippingAddress; c.bleedDifference = bleedDifference; c.pages = pages;
    c.contentId = contentId; c.properties = properties;
    if (parts != null && parts.getParts() != null) {
    c.parts.setParts(new ArrayList<>(parts.getParts()));
    }
    return c;
    }
    
    /**
    * What a coupon check depends on: the article and its quantity.
    */
    public int getHashDataForCouponValidation() {
    return 31 * (artId == null ? 0 : artId) + (quantity == null ? 0 : quantity);
    }
    
    public Integer getPos() {
        return pos;
    }

    public void setPos(Integer pos) {
        this.pos = pos;
    }

    public Integer getArtId() {
        return artId;
    }

    public void setArtId(Integer artId) {
        this.artId = artId;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public Integer getPrice() {
        return price;
    }

    public void setPrice(Integer price) {
        this.price = price;
    }

    public String getDiscountType() {
        return discountType;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public int getDiscountLevel() {
        return discountLevel;
    }

    public void setDiscountLevel(int discountLevel) {
        this.discountLevel = discountLevel;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Boolean getArchive() {
        return archive;
    }

    public void setArchive(Boolean archive) {
        this.archive = archive;
    }

    public Boolean getOptimize() {
        return optimize;
    }

    public void setOptimize(Boolean optimize) {
        this.optimize = optimize;
    }

    public Boolean getLabMontage() {
        return labMontage;
    }

    public void setLabMontage(Boolean labMontage) {
        this.labMontage = labMontage;
    }

    public Integer getUnitsPerMM() {
        return unitsPerMM;
    }

    public void setUnitsPerMM(Integer unitsPerMM) {
        this.unitsPerMM = unitsPerMM;
    }

    public Integer getBleedDifference() {
        return bleedDifference;
    }

    public void setBleedDifference(Integer bleedDifference) {
        this.bleedDifference = bleedDifference;
    }

    public Integer getPages() {
        return pages;
    }

    public void setPages(Integer pages) {
        this.pages = pages;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public OrderPositionProperties getProperties() {
        return properties;
    }

    public void setProperties(OrderPositionProperties properties) {
        this.properties = properties;
    }

    public OrderPositionParts getParts() {
        return parts;
    }

    public void setParts(OrderPositionParts parts) {
        this.parts = parts;
    }

    public Long getShippingAddress() {
        return shippingAddress;
    }

    public void setShippingAddress(Long shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

}
