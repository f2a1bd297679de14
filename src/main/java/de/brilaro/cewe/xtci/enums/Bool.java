package de.brilaro.cewe.xtci.enums;

/**
 * The service writes flags as numbers: 0 is false, any other value true.
 */
public enum Bool {
    FALSE(false),
    TRUE(true);

    private final boolean value;

    Bool(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    public static Bool getBooleanOf(int value) {
        return value != 0 ? TRUE : FALSE;
    }
}
