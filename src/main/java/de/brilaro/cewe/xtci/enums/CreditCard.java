package de.brilaro.cewe.xtci.enums;

/**
 * Credit card brands by their service ids.
 */
public enum CreditCard {
    VISA(1),
    MASTERCARD(2),
    AMERICAN_EXPRESS(3),
    DINERS(4),
    JCB(5);

    private final int id;

    CreditCard(int id) {
        this.id = id;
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
