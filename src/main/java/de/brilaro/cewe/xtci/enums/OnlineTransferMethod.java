package de.brilaro.cewe.xtci.enums;

/**
 * Online transfer methods by their service ids.
 */
public enum OnlineTransferMethod {
    IDEAL(1),
    GIROPAY(2),
    EPS(3),
    BANCONTACT(4);

    private final int id;

    OnlineTransferMethod(int id) {
        this.id = id;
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
