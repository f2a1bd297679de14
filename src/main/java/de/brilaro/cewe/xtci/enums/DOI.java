package de.brilaro.cewe.xtci.enums;

/**
 * Double-opt-in strategy sent with user data.
 */
public enum DOI {
    NONE(0),
    SENDHASH(1);

    private final int id;

    DOI(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * The constant with the given id, or null for an unknown id.
     */
    public static DOI fromId(int id) {
        for (DOI e : values()) {
            if (e.id == id) {
                return e;
            }
        }
        return null;
    }
}
