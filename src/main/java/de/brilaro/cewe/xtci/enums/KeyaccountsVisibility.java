package de.brilaro.cewe.xtci.enums;

/**
 * Which keyaccounts a keyaccount query lists.
 */
public enum KeyaccountsVisibility {
    VISIBLE(0),
    HIDDEN(1),
    ALL(2);

    private final int id;

    KeyaccountsVisibility(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * The constant with the given id, or null for an unknown id.
     */
    public static KeyaccountsVisibility fromId(int id) {
        for (KeyaccountsVisibility e : values()) {
            if (e.id == id) {
                return e;
            }
        }
        return null;
    }
}
