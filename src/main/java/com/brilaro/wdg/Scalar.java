package com.brilaro.wdg;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A measured value with its unit (a length, a density or a time); getAs converts within the
 * kind.
 */
public final class Scalar<U extends Enum<U> & Scalar.Unit> extends Number {
   /** A unit: how many base units (mm, dots per mm, seconds) one of it is. */
   public interface Unit {
      double getFactor();
   }

   public enum UnitLength implements Unit {
      TenthsOfAMillimeter(0.1, "tmm"), Millimeter(1, "mm"), Centimeter(10, "cm"), Meter(1000, "m"), Inch(25.4, "in"),
      Point(25.4 / 72, "pt");

      private static final Pattern LENGTH = Pattern.compile("\\s*([-+]?[0-9]*\\.?[0-9]+(?:[eE][-+]?[0-9]+)?)\\s*([a-zA-Z]*)\\s*");

      private final double mFactor;
      private final String mSymbol;

      UnitLength(double factor, String symbol) {
         mFactor = factor;
         mSymbol = symbol;
      }

      @Override
      public double getFactor() {
         return mFactor;
      }

      public static Scalar<UnitLength> length(double value, UnitLength unit) {
         return new Scalar<>(value, unit);
      }

      /**
       * Parses a number with an optional unit symbol (mm, cm, m, in, pt, tmm); without a symbol
       * the value is in millimetres.
       *
       * @throws NumberFormatException for unreadable text
       */
      public static Scalar<UnitLength> parseLength(String text) {
         if (text == null) {
            throw new NumberFormatException("no length");
         }
         Matcher m = LENGTH.matcher(text);
         if (!m.matches()) {
            throw new NumberFormatException("not a length: " + text);
         }
         double v = Double.parseDouble(m.group(1));
         String sym = m.group(2).toLowerCase(Locale.ROOT);
         if (sym.isEmpty()) {
            return length(v, Millimeter);
         }
         for (UnitLength u : values()) {
            if (u.mSymbol.equals(sym)) {
               return length(v, u);
            }
         }
         throw new NumberFormatException("unknown length unit: " + text);
      }

      @Override
      public String toString() {
         return mSymbol;
      }
   }

   public enum UnitDensity implements Unit {
      DotsPerMillimeter(1), DotsPerCentimeter(0.1), DotsPerInch(1 / 25.4);

      private final double mFactor;

      UnitDensity(double factor) {
         mFactor = factor;
      }

      @Override
      public double getFactor() {
         return mFactor;
      }

      public static Scalar<UnitDensity> density(double value, UnitDensity unit) {
         return new Scalar<>(value, unit);
      }
   }

   public enum UnitTime implements Unit {
      MILLISECONDS(0.001), SECONDS(1), MINUTES(60), HOURS(3600);

      private final double mFactor;

      UnitTime(double factor) {
         mFactor = factor;
      }

      @Override
      public double getFactor() {
         return mFactor;
      }

      public static Scalar<UnitTime> time(double value, UnitTime unit) {
         return new Scalar<>(value, unit);
      }
   }

   private final double mValue;
   private final U mUnit;

   private Scalar(double value, U unit) {
      mValue = value;
      mUnit = unit;
   }

   public double getValue() {
      return mValue;
   }

   public U getUnit() {
      return mUnit;
   }

   /** The same quantity in another unit of the kind. */
   public Scalar<U> getAs(U unit) {
      if (unit == mUnit) {
         return this;
      }
      return new Scalar<>(mValue * mUnit.getFactor() / unit.getFactor(), unit);
   }

   @Override
   public int intValue() {
      return (int) mValue;
   }

   @Override
   public long longValue() {
      return (long) mValue;
   }

   @Override
   public float floatValue() {
      return (float) mValue;
   }

   @Override
   public double doubleValue() {
      return mValue;
   }

   @Override
   public boolean equals(Object o) {
      if (!(o instanceof Scalar)) {
         return false;
      }
      Scalar<?> s = (Scalar<?>) o;
      return s.mUnit.getClass() == mUnit.getClass()
            && Double.compare(s.mValue * s.mUnit.getFactor(), mValue * mUnit.getFactor()) == 0;
   }

   @Override
   public int hashCode() {
      return Double.hashCode(mValue * mUnit.getFactor());
   }

   @Override
   public String toString() {
      return mValue + " " + mUnit;
   }
}
