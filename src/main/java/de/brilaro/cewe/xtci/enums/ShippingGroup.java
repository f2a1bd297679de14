package de.brilaro.cewe.xtci.enums;

/**
 * Shipping groups by their service ids.
 */
public enum ShippingGroup {
    PHOTOBOOK(1),
    PRINTS(2),
    POSTCARD(3),
    WALLDECOR(4),
    CALENDAR(5),
    GIFTS(6);

    private final int id;

    ShippingGroup(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * The constant with the given id, or null for an unknown id.
     */
    public static ShippingGroup fromId(int id) {
        for (ShippingGroup e : values()) {
            if (e.id == id) {
                return e;
            }
        }
        return null;
    }
}
