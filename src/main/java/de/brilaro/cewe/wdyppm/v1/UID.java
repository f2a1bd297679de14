package de.brilaro.cewe.wdyppm.v1;

/**
 * Fixed ids of areas that products place at known positions.
 */
public final class UID {
    /** The user's image area inside the stamp of a postcard. */
    public static final String STAMP_USERAREA = "stamp_userarea";
    /** The recipient's address of a postcard. */
    public static final String ARTWORK_ADDRESS = "artwork_address";
    /** The stamp artwork of a postcard's address side. */
    public static final String STAMP_BACKGROUND = "stamp_background";
    /** The background artwork of a postcard's address side. */
    public static final String ARTWORK_POSTCARD_ADDRESSSIDE_BACKGROUND = "artwork_postcard_addressside_background";

    private UID() {
    }
}
