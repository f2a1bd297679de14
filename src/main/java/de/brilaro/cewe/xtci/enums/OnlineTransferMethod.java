package de.brilaro.cewe.xtci.enums;

/**
 * Online transfer methods by their service ids.
 */
public enum OnlineTransferMethod {
    IDEAL(1, "ideal"),
    GIROPAY(2, "giropay"),
    EPS(3, "eps"),
    BANCONTACT(4, "bancontact");

    private final int id;
    private final String brandId;

    OnlineTransferMethod(int id, String brandId) {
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
    public static OnlineTransferMethod fromId(int id) {
        for (OnlineTransferMethod e : values()) {
            if (e.id == id) {
                return e;
            }
        }
        return null;
    }
}
