package de.brilaro.cewe.xtci.enums;

/**
 * How a session ends.
 */
public enum SessionEndMode {
    NORMAL(0),
    ABORTED_BY_USER(1),
    ABORTED_BY_CLIENT(2);

    private final int id;

    SessionEndMode(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * The constant with the given id, or null for an unknown id.
     */
    public static SessionEndMode fromId(int id) {
        for (SessionEndMode e : values()) {
            if (e.id == id) {
                return e;
            }
        }
        return null;
    }
}
