package de.brilaro.cewe.applib.core.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.EnumMap;
import java.util.Map;

/**
 * The typefaces of the app's texts, made once at the start.
 */
public final class MFont {

    /** the kinds of text */
    public enum Style {
        Regular, Bold, Light, Medium
    }

    private static final Map<Style, Typeface> sTypefaces = new EnumMap<>(Style.class);

    private MFont() {
    }

    /**
     * Makes the typefaces (the device's sans-serif families); later calls keep the first ones.
     */
    public static synchronized void init(Context context) {
        if (!sTypefaces.isEmpty()) {
            return;
        }
        sTypefaces.put(Style.Regular, Typeface.create("sans-serif", Typeface.NORMAL));
        sTypefaces.put(Style.Bold, Typeface.create("sans-serif", Typeface.BOLD));
        sTypefaces.put(Style.Light, Typeface.create("sans-serif-light", Typeface.NORMAL));
        sTypefaces.put(Style.Medium, Typeface.create("sans-serif-medium", Typeface.NORMAL));
    }
}
