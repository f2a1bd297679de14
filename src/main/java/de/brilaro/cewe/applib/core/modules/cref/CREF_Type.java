package de.brilaro.cewe.applib.core.modules.cref;

/**
 * Where the stored campaign reference (CREF) of the app came from.
 */
public enum CREF_Type {
    /** the install referrer of the app store */
    INSTALL_REFERRER,
    /** a link that opened the app */
    DEEP_LINK;

    /**
     * @return the type named by the string (as {@link #toString()} writes it), or null for null or an unknown name
     */
    public static CREF_Type fromString(String value) {
        if (value == null) {
            return null;
        }
        for (CREF_Type t : values()) {
            if (t.toString().equals(value)) {
                return t;
            }
        }
        return null;
    }
}
