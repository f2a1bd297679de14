package de.brilaro.cewe.applib.core.ui.task;

import android.content.Context;

import java.util.Locale;

/**
 * The countries and languages of the partner choice.
 */
public final class UtilCountrySelection {

    private UtilCountrySelection() {
    }

    /**
     * @return the locale the app shows its texts in
     */
    public static Locale getActiveLocale(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0);
    }
}
