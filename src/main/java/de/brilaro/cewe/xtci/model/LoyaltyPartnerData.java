package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

@Root(name = "loyalty_partner_data")
public class LoyaltyPartnerData implements Serializable {
    @Attribute(name = "partner_id")
    private Integer partnerId;
    @Attribute(name = "card_number")
    private String cardNumber;
    @Attribute(name = "type")
    private String type;
    @Attribute(name = "loyalty_id")
    private String loyaltyId;
    @Attribute(name = "pin")
    private String pin;

    /**
     * The loyalty programme (the partner's name) the id belongs to.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLoyaltyId() {
        return loyaltyId;
    }

    public void setLoyaltyId(String loyaltyId) {
        this.loyaltyId = loyaltyId;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public Integer getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(Integer partnerId) {
        this.partnerId = partnerId;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

}
