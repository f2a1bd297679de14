package de.brilaro.cewe.xtci.enums;

/**
 * Channels an order comes in through, by their service ids.
 */
public enum InputSource {
    INTERNET(1),
    KIOSK(2),
    STORE(3),
    MOBILE(4);

    private final int id;

    InputSource(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * The constant with the given id, or null for an unknown id.
     */
    public static InputSource fromId(int id) {
        for (InputSource e : values()) {
            if (e.id == id) {
                return e;
            }
        }
        return null;
    }
}
