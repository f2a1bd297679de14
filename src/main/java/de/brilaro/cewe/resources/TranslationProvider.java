package de.brilaro.cewe.resources;

import de.brilaro.core.i18n.CountryCode;

import java.util.Locale;

/**
 * Country names of the resource database.
 */
public interface TranslationProvider {

    /**
     * The country's name in the locale's language.
     */
    String translate(CountryCode code, Locale l);

    /**
     * The country's name in its own language (the first language spoken there).
     */
    String translateToNative(CountryCode code, Locale l);
}
