package de.brilaro.core.i18n;

import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An ISO 3166 country. There is one instance per country, so instances can be compared with ==.
 */
public final class CountryCode {

    private static final Map<String, CountryCode> sByAlpha2 = new ConcurrentHashMap<>();

    static {
        for (String alpha2 : Locale.getISOCountries()) {
            sByAlpha2.put(alpha2, new CountryCode(alpha2));
        }
    }

    public static final CountryCode DE = getByCode("DE");
    public static final CountryCode AT = getByCode("AT");
    public static final CountryCode CH = getByCode("CH");

    private final String mAlpha2;

    private CountryCode(String alpha2) {
        mAlpha2 = alpha2;
    }

    /**
     * @param code the two- or three-letter ISO code, in any case
     * @return the country, or null if the code is unknown
     */
    public static CountryCode getByCode(String code) {
        if (code == null) {
            return null;
        }
        String c = code.trim().toUpperCase(Locale.ROOT);
        if (c.length() == 3) {
            for (CountryCode cc : sByAlpha2.values()) {
                try {
                    if (new Locale("", cc.mAlpha2).getISO3Country().equals(c)) {
                        return cc;
                    }
                } catch (MissingResourceException e) {
                    // no three-letter code for this country
                }
            }
            return null;
        }
        return sByAlpha2.get(c);
    }

    public String getAlpha2() {
        return mAlpha2;
    }

    /**
     * @return the English name of the country
     */
    public String getName() {
        return new Locale("", mAlpha2).getDisplayCountry(Locale.ENGLISH);
    }

    @Override
    public String toString() {
        return mAlpha2;
    }
}
