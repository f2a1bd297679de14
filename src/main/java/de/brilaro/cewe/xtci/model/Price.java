package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * One price (in cents) for an input source and delivery type, optionally a discount tier.
 */
@Root(name = "price")
public class Price implements Serializable {
    @Attribute(name = "input_source")
    private int inputSource;
    @Attribute(name = "delivery_type")
    private int deliveryType;
    @Attribute(name = "quantity")
    private int quantity;
    @Attribute(name = "transfer_base_price", required = false)
    private int transferBasePrice;
    @Attribute(name = "transfer_unit_price", required = false)
    private int transferUnitPrice;
    @Attribute(name = "price")
    private int price;
    @Attribute(name = "discount_type")
    private String type;
    @Attribute(name = "discount_level")
    private int level;

    public int getInputSource() {
        return inputSource;
    }

    public void setInputSource(int inputSource) {
        this.inputSource = inputSource;
    }

    public int getDeliveryType() {
        return deliveryType;
    }

    public void setDeliveryType(int deliveryType) {
        this.deliveryType = deliveryType;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * For transfers of model 2: the postage of the first item of the article.
     */
    public int getTransferBasePrice() {
        return transferBasePrice;
    }

    public void setTransferBasePrice(int transferBasePrice) {
        this.transferBasePrice = transferBasePrice;
    }

    /**
     * For transfers of model 2: the postage of each further item.
     */
    public int getTransferUnitPrice() {
        return transferUnitPrice;
    }

    public void setTransferUnitPrice(int transferUnitPrice) {
        this.transferUnitPrice = transferUnitPrice;
    }
}
