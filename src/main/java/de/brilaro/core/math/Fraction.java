package de.brilaro.core.math;

/**
 * A ratio of two integers.
 */
public class Fraction extends Number {
    private final int mNumerator;
    private final int mDenominator;

    public Fraction(int numerator, int denominator) {
        if (denominator == 0) {
            throw new IllegalArgumentException("denominator is 0");
        }
        mNumerator = numerator;
        mDenominator = denominator;
    }

    @Override
    public float floatValue() {
        return mNumerator / (float) mDenominator;
    }

    @Override
    public double doubleValue() {
        return mNumerator / (double) mDenominator;
    }

    @Override
    public int intValue() {
        return mNumerator / mDenominator;
    }

    @Override
    public long longValue() {
        return intValue();
    }

    @Override
    public String toString() {
        return mNumerator + "/" + mDenominator;
    }
}
