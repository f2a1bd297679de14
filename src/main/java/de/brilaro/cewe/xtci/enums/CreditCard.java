package de.brilaro.cewe.xtci.enums;

/**
 * Credit card brands by their service ids.
 */
public enum CreditCard {
    VISA(1, "visa"),
    MASTER_CARD(2, "mastercard"),
    AMERICAN_EXPRESS(3, "amex"),
    DINERS(4, "diners"),
    JCB(5, "jcb"),
    MAESTRO(6, "maestro"),
    DANKORT(7, "dankort"),
    CARTE_BLUE(8, "cartebleue"),
    CARTE_BLUE_NATIONALE(9, "cartebleuenationale");

    private final int id;
    private final String brandId;

    CreditCard(int id, String brandId) {
        this.id = id;
        this.brandId = brandId;
    }

    /**
     * The brand name the payment provider's form knows the method by.
     */
    public String getBrandId() {
        return brandId;
    }

    public int getId() {
        return id;
    }

    /**
     * The constant with the given id, or null for an unknown id.
     */
    public static CreditCard fromId(int id) {
        for (CreditCard e : values()) {
            if (e.id == id) {
                return e;
            }
        }
        return null;
    }
}
