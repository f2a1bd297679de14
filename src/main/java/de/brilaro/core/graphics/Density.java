package de.brilaro.core.graphics;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A print or scan density, e.g. 300 dots per inch.
 */
public class Density {

    public enum UnitDensity {
        DotsPerInch(1 / 25.4), DotsPerMillimeter(1), DotsPerTenthsOfAMillimeter(10);

        /**
         * dots per millimeter for a value of 1 in this unit
         */
        private final double mPerMillimeter;

        UnitDensity(double perMillimeter) {
            mPerMillimeter = perMillimeter;
        }
    }

    private static final Pattern PARSE = Pattern.compile("\\s*([0-9]+(?:\\.[0-9]+)?)\\s*([a-z0-9/ ]*)\\s*");

    private final double mValue;
    private final UnitDensity mUnit;

    public Density(double value, UnitDensity unit) {
        mValue = value;
        mUnit = unit;
    }

    /**
     * @param s a number with an optional unit: "dpi" (the default), "dpmm" or "dp10mm", e.g. "300dpi"
     * @throws IllegalArgumentException if the text is no density
     */
    public static Density parseDensity(String s) {
        Matcher m = PARSE.matcher(s.toLowerCase(Locale.ROOT));
        if (!m.matches()) {
            throw new IllegalArgumentException("not a density: " + s);
        }
        double v = Double.parseDouble(m.group(1));
        String unit = m.group(2).replace(" ", "");
        switch (unit) {
            case "":
            case "dpi":
                return new Density(v, UnitDensity.DotsPerInch);
            case "dpmm":
            case "dots/mm":
                return new Density(v, UnitDensity.DotsPerMillimeter);
            case "dp10mm":
            case "dp/10mm":
                return new Density(v, UnitDensity.DotsPerTenthsOfAMillimeter);
            default:
                throw new IllegalArgumentException("unknown density unit in " + s);
        }
    }

    /**
     * @return the density in the given unit
     */
    public double getAs(UnitDensity unit) {
        return mValue * mUnit.mPerMillimeter / unit.mPerMillimeter;
    }

    @Override
    public String toString() {
        return mValue + " " + mUnit;
    }
}
