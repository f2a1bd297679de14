package de.brilaro.ds.onlineassets;

/**
 * Features of a design, given as tags of its design element.
 */
public enum FeaturesOnlineAssets {
    MULTICOLOR("multicolor"),
    INITIAL_TEXT("initial_text"),
    TEST_STATUS("test");

    private final String mValue;

    FeaturesOnlineAssets(String value) {
        mValue = value;
    }

    /**
     * The tag text the API uses.
     */
    public String getValue() {
        return mValue;
    }
}
