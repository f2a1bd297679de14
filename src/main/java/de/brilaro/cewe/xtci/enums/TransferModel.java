package de.brilaro.cewe.xtci.enums;

/**
 * Transfer (postage) models by their service ids.
 */
public enum TransferModel {
    STANDARD(1),
    EXPRESS(2),
    STORE_DELIVERY(3);

    private final int id;

    TransferModel(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * The constant with the given id, or null for an unknown id.
     */
    public static TransferModel fromId(int id) {
        for (TransferModel e : values()) {
            if (e.id == id) {
                return e;
            }
        }
        return null;
    }
}
