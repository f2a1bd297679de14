package de.brilaro.cewe.resources.designstyle.V2.model;

/**
 * Flags in style XML: "true"/"1"/"yes" are true, "false"/"0"/"no" false; absent gives the default.
 */
final class XMLBoolean {

    private XMLBoolean() {
    }

    static boolean parseBoolean(String s, boolean def) {
        if (s == null || s.trim().isEmpty()) {
            return def;
        }
        String v = s.trim().toLowerCase(java.util.Locale.ROOT);
        if (v.equals("true") || v.equals("1") || v.equals("yes")) {
            return true;
        }
        if (v.equals("false") || v.equals("0") || v.equals("no")) {
            return false;
        }
        throw new IllegalArgumentException("not a boolean: " + s);
    }
}
