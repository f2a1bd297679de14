package de.brilaro.cewe.xtci.enums;

/**
 * Kinds of coupon value.
 */
public enum CouponType {
    VALUE("value"),
    PERCENTAGE("percent"),
    PERCENT("percentage"),
    QUANTITY("quantity");

    private final String id;

    CouponType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * The constant with the given id, or null for an unknown id.
     */
    public static CouponType fromId(String id) {
        for (CouponType e : values()) {
            if (e.id.equals(id)) {
                return e;
            }
        }
        return null;
    }
}
