package de.brilaro.cewe.cmp;

/**
 * A locale the cloud offers (entry of account/cmpLocales): its tag and display name.
 */
public class CMPLocale {
    private final String mLocale;
    private final String mName;

    public CMPLocale(String locale, String name) {
        mLocale = locale;
        mName = name;
    }

    public String getLocale() {
        return mLocale;
    }

    public String getName() {
        return mName;
    }
}
