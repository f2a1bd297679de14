package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;

import java.io.Serializable;
import java.util.List;

public class CreditCards implements Serializable {
    @ElementList(entry = "credit_card")
    private List<CreditCard> creditCards;

    public List<CreditCard> getCreditCards() {
        return creditCards;
    }

    public void setCreditCards(List<CreditCard> creditCards) {
        this.creditCards = creditCards;
    }

}
