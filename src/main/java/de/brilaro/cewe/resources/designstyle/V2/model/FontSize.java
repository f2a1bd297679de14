package de.brilaro.cewe.resources.designstyle.V2.model;

/**
 * Font sizes in style XML: a number of dp, optionally with the unit "dp" or "pt" (1pt = 1dp here).
 */
final class FontSize {

    private FontSize() {
    }

    static float parseFontSizeDp(String s, float def) {
        if (s == null || s.trim().isEmpty()) {
            return def;
        }
        String v = s.trim().toLowerCase(java.util.Locale.ROOT);
        if (v.endsWith("dp") || v.endsWith("pt")) {
            v = v.substring(0, v.length() - 2).trim();
        }
        float f = Float.parseFloat(v);
        if (f <= 0) {
            throw new IllegalArgumentException("font size must be positive: " + s);
        }
        return f;
    }
}
