package de.torviria.xsvg.calendar;

import java.util.Locale;

/**
 * Texts of a calendar by key: "month.long.N" / "month.short.N" (N = Calendar month, 0 = January),
 * "weekday.long.D" / "weekday.short.D" (D = Calendar day of week, 1 = Sunday),
 * "weekOfYear.long" / "weekOfYear.short".
 */
public interface ResourceProvider {
    String getValue(String key, Locale locale);
}
