package de.brilaro.core.i18n;

import java.util.Currency;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An ISO 4217 currency. There is one instance per code, so instances can be compared with ==.
 */
public final class CurrencyCode {

    private static final Map<String, CurrencyCode> sByCode = new ConcurrentHashMap<>();

    public static final CurrencyCode EUR = getByCode("EUR");

    private final Currency mCurrency;

    private CurrencyCode(Currency currency) {
        mCurrency = currency;
    }

    /**
     * @param code the alphabetic ISO code, e.g. "EUR"
     * @return the currency, or null if the code is unknown
     */
    public static CurrencyCode getByCode(String code) {
        if (code == null) {
            return null;
        }
        String iso = code.trim().toUpperCase(java.util.Locale.ROOT);
        CurrencyCode cc = sByCode.get(iso);
        if (cc == null) {
            Currency currency;
            try {
                currency = Currency.getInstance(iso);
            } catch (IllegalArgumentException e) {
                return null;
            }
            cc = sByCode.computeIfAbsent(iso, k -> new CurrencyCode(currency));
        }
        return cc;
    }

    /**
     * @return the alphabetic ISO code
     */
    public String getISOCode() {
        return mCurrency.getCurrencyCode();
    }

    /**
     * @return the numeric ISO code
     */
    public int getId() {
        return mCurrency.getNumericCode();
    }

    /**
     * @return the alphabetic ISO code, like an enum constant's name
     */
    public String name() {
        return getISOCode();
    }

    /**
     * @return how many digits the minor unit has, e.g. 2 for cents
     */
    int getFractionDigits() {
        return Math.max(0, mCurrency.getDefaultFractionDigits());
    }

    @Override
    public String toString() {
        return getISOCode();
    }
}
