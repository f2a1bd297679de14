package com.brilaro.wdg;

import javax.annotation.Nullable;

/**
 * An EXIF rational value: numerator / denominator.
 */
public final class RationalNumber {
   private final long mNumerator;
   private final long mDenominator;

   public RationalNumber(long numerator, long denominator) {
      mNumerator = numerator;
      mDenominator = denominator;
   }

   public long getNumerator() {
      return mNumerator;
   }

   public long getDenominator() {
      return mDenominator;
   }

   public double doubleValue() {
      return mDenominator == 0 ? 0 : (double) mNumerator / mDenominator;
   }

   /**
    * Parses "n/d" or a decimal such as "2.8"; null, empty or unreadable text gives dflt.
    */
   @Nullable
   public static RationalNumber optParse(@Nullable String text, @Nullable RationalNumber dflt) {
      if (text == null || text.trim().isEmpty()) {
         return dflt;
      }
      String s = text.trim();
      try {
         int slash = s.indexOf('/');
         if (slash >= 0) {
            return new RationalNumber(Long.parseLong(s.substring(0, slash).trim()), Long.parseLong(s.substring(slash + 1).trim()));
         }
         java.math.BigDecimal d = new java.math.BigDecimal(s);
         int scale = Math.max(0, d.scale());
         long den = (long) Math.pow(10, scale);
         return new RationalNumber(d.movePointRight(scale).longValueExact(), den);
      } catch (NumberFormatException | ArithmeticException e) {
         return dflt;
      }
   }

   @Override
   public boolean equals(Object o) {
      if (!(o instanceof RationalNumber)) {
         return false;
      }
      RationalNumber r = (RationalNumber) o;
      return r.mNumerator == mNumerator && r.mDenominator == mDenominator;
   }

   @Override
   public int hashCode() {
      return Long.hashCode(mNumerator) * 31 + Long.hashCode(mDenominator);
   }

   @Override
   public String toString() {
      return mNumerator + "/" + mDenominator;
   }
}
