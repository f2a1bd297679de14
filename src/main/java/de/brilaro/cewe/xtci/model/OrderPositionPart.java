package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * One file or text of an order position, placed on the product in tenths of a millimetre.
 */
@Root(name = "part")
public class OrderPositionPart implements Serializable {
    @Attribute(name = "order_part_id")
    private int orderPartId;
    @Attribute(name = "type")
    private String type;
    @Attribute(name = "filename")
    private String filename;
    @Attribute(name = "filesize")
    private Integer filesize;
    @Attribute(name = "optimize")
    private Boolean optimize;
    @Attribute(name = "text")
    private String text;
    @Attribute(name = "position_x")
    private Integer positionX;
    @Attribute(name = "position_y")
    private Integer positionY;
    @Attribute(name = "position_z")
    private Integer positionZ;
    @Attribute(name = "width")
    private Integer width;
    @Attribute(name = "height")
    private Integer height;
    @Attribute(name = "rotation")
    private Integer rotation;
    @Attribute(name = "unique_id_tag")
    private Integer uniqueIdTag;
    @Attribute(name = "art_id")
    private Integer artId;
    @Attribute(name = "quantity")
    private Integer quantity;
    @Attribute(name = "price")
    private Integer price;
    @Attribute(name = "reference_order_part_id")
    private Integer referenceOrderPartId;
    @Attribute(name = "position_page")
    private Integer positionPage;
    @Element(name = "splits")
    private Splits splits;

    public int getOrderPartId() {
        return orderPartId;
    }

    public void setOrderPartId(int orderPartId) {
        this.orderPartId = orderPartId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public Integer getFilesize() {
        return filesize;
    }

    public void setFilesize(Integer filesize) {
        this.filesize = filesize;
    }

    public Boolean getOptimize() {
        return optimize;
    }

    public void setOptimize(Boolean optimize) {
        this.optimize = optimize;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Integer getPositionX() {
        return positionX;
    }

    public void setPositionX(Integer positionX) {
        this.positionX = positionX;
    }

    public Integer getPositionY() {
        return positionY;
    }

    public void setPositionY(Integer positionY) {
        this.positionY = positionY;
    }

    public Integer getPositionZ() {
        return positionZ;
    }

    public void setPositionZ(Integer positionZ) {
        this.positionZ = positionZ;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Integer getRotation() {
        return rotation;
    }

    public void setRotation(Integer rotation) {
        this.rotation = rotation;
    }

    public Integer getUniqueIdTag() {
        return uniqueIdTag;
    }

    public void setUniqueIdTag(Integer uniqueIdTag) {
        this.uniqueIdTag = uniqueIdTag;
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

    public Integer getReferenceOrderPartId() {
        return referenceOrderPartId;
    }

    public void setReferenceOrderPartId(Integer referenceOrderPartId) {
        this.referenceOrderPartId = referenceOrderPartId;
    }

    public Integer getPositionPage() {
        return positionPage;
    }

    public void setPositionPage(Integer positionPage) {
        this.positionPage = positionPage;
    }

    public Splits getSplits() {
        return splits;
    }

    public void setSplits(Splits splits) {
        this.splits = splits;
    }

}
