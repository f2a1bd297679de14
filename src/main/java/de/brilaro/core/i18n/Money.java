package de.brilaro.core.i18n;

/**
 * An immutable amount of money: a whole number of subunits (e.g. cents) of a currency.
 */
public final class Money {

    /**
     * The unit the value counts in, as a fraction of the currency's main unit.
     */
    public enum Subunit {
        UNIT(1), TENTH(10), CENT(100), MILLI(1000);

        private final int mDivisor;

        Subunit(int divisor) {
            mDivisor = divisor;
        }

        /**
         * @return how many of these make one main unit
         */
        public int getDivisor() {
            return mDivisor;
        }

        static Subunit forFractionDigits(int digits) {
            switch (digits) {
                case 0:
                    return UNIT;
                case 1:
                    return TENTH;
                case 2:
                    return CENT;
                case 3:
                    return MILLI;
                default:
                    throw new IllegalArgumentException("unsupported number of fraction digits: " + digits);
            }
        }
    }

    private final CurrencyCode mCurrency;
    private final Subunit mSubunit;
    private final long mValue;

    private Money(CurrencyCode currency, Subunit subunit, long value) {
        if (currency == null) {
            throw new IllegalArgumentException("currency is null");
        }
        mCurrency = currency;
        mSubunit = subunit;
        mValue = value;
    }

    /**
     * @param value in the currency's usual subunit, e.g. cents for EUR
     */
    public static Money moneyOf(CurrencyCode currency, long value) {
        return new Money(currency, Subunit.forFractionDigits(currency == null ? 0 : currency.getFractionDigits()), value);
    }

    public static Money moneyOf(CurrencyCode currency, Subunit subunit, long value) {
        return new Money(currency, subunit, value);
    }

    public CurrencyCode getCurrency() {
        return mCurrency;
    }

    public Subunit getSubunit() {
        return mSubunit;
    }

    /**
     * @return the amount in subunits
     */
    public long getValue() {
        return mValue;
    }

    public long longValue() {
        return mValue;
    }

    public int intValue() {
        return (int) mValue;
    }

    public double doubleValue() {
        return mValue;
    }

    public Money add(Money other) {
        checkCurrency(other);
        Subunit s = maxSubunit(other);
        return new Money(mCurrency, s, scaledTo(s) + other.scaledTo(s));
    }

    public Money subtract(Money other) {
        checkCurrency(other);
        Subunit s = maxSubunit(other);
        return new Money(mCurrency, s, scaledTo(s) - other.scaledTo(s));
    }

    public Money mul(long factor) {
        return new Money(mCurrency, mSubunit, mValue * factor);
    }

    private void checkCurrency(Money other) {
        if (other.mCurrency != mCurrency) {
            throw new IllegalArgumentException("currencies differ: " + mCurrency + " and " + other.mCurrency);
        }
    }

    private Subunit maxSubunit(Money other) {
        return other.mSubunit.getDivisor() > mSubunit.getDivisor() ? other.mSubunit : mSubunit;
    }

    private long scaledTo(Subunit s) {
        return mValue * (s.getDivisor() / mSubunit.getDivisor());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Money)) {
            return false;
        }
        Money m = (Money) o;
        return m.mCurrency == mCurrency && m.mSubunit == mSubunit && m.mValue == mValue;
    }

    @Override
    public int hashCode() {
        return (int) (mValue ^ (mValue >>> 32)) * 31 + mCurrency.hashCode();
    }

    @Override
    public String toString() {
        return mValue + "/" + mSubunit.getDivisor() + " " + mCurrency;
    }
}
