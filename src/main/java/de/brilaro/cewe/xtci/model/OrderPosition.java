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
    private int pos;
    @Attribute(name = "art_id")
    private int artId;
    @Attribute(name = "quantity")
    private int quantity;
    @Attribute(name = "price")
    private int price;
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
    @Element(name = "parts")
    private OrderPositionParts parts;

    private transient Object wdyOrderPayload;
    
    public OrderPosition() {
    parts = new OrderPositionParts();
    parts.setParts(new ArrayList<OrderPositionPart>());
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
    if (parts != null && parts.getParts() != null) {
    c.parts.setParts(new ArrayList<>(parts.getParts()));
    }
    return c;
    }
    
    /**
    * What a coupon check depends on: the article and its quantity.
    */
    public int getHashDataForCouponValidation() {
    return 31 * artId + quantity;
    }
    
    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public int getArtId() {
        return artId;
    }

    public void setArtId(int artId) {
        this.artId = artId;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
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

    public OrderPositionParts getParts() {
        return parts;
    }

    public void setParts(OrderPositionParts parts) {
        this.parts = parts;
    }

}
