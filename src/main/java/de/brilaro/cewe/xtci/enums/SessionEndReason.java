package de.brilaro.cewe.xtci.enums;

/**
 * Why a session ends.
 */
public enum SessionEndReason {
    NONE(0),
    OTHERS(1);

    private final int id;

    SessionEndReason(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * The constant with the given id, or null for an unknown id.
     */
    public static SessionEndReason fromId(int id) {
        for (SessionEndReason e : values()) {
            if (e.id == id) {
                return e;
            }
        }
        return null;
    }
}
