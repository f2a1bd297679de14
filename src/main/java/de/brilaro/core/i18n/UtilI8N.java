package de.brilaro.core.i18n;

import java.util.Locale;

public final class UtilI8N {

    private UtilI8N() {
    }

    /**
     * @param s a locale as {@link Locale#toString()} writes it, e.g. "de_DE" (also "de-DE")
     * @return the locale, or null for null
     */
    public static Locale getLocaleFromString(String s) {
        if (s == null) {
            return null;
        }
        String[] parts = s.trim().split("[_-]", 3);
        switch (parts.length) {
            case 1:
                return new Locale(parts[0]);
            case 2:
                return new Locale(parts[0], parts[1]);
            default:
                return new Locale(parts[0], parts[1], parts[2]);
        }
    }
}
