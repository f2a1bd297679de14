/*
 * Looks up country names in a SQL database. translate reads a country's name in one language from
 * translated_countries. translateToNative picks one of the country's own languages from
 * languages_in_countries and translates into it. Both queries are prepared once in the constructor
 * on the given connection and then reused, so every query method is synchronized on the instance.
 * When no row matches, the plain name from CountryCode is returned and a warning is logged.
 */
package de.brilaro.cewe.resources.internal;

import de.brilaro.cewe.resources.TranslationProvider;
import de.brilaro.core.i18n.CountryCode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.LoggerFactory;

public class ImplTranslationProvider implements TranslationProvider {
    private Connection connection;
    /**
     * These statements are shared by all calls. Each call overwrites their parameters before
     * executing, so concurrent use without the instance lock would mix them up.
     */
    private PreparedStatement translatedCountry;
    private PreparedStatement languagesInCountry;

    public ImplTranslationProvider(Connection c) throws SQLException {
        connection = c;

        translatedCountry = connection.prepareStatement("SELECT value FROM translated_countries WHERE language = ? AND country = ?");
        languagesInCountry = connection.prepareStatement("SELECT language FROM languages_in_countries WHERE country = ?");
    }

    /**
     * Returns the first value found for the locale's language code and the country's alpha-2 code.
     * SQL failures are rethrown unchecked.
     */
    @Override
    public synchronized String translate(CountryCode code, Locale l) {
        try {
            // Index 2 is the country and index 1 is the language, matching the placeholder order
            // in the query.
            translatedCountry.setString(2, code.getAlpha2());
            translatedCountry.setString(1, l.getLanguage());
            ResultSet rs = translatedCountry.executeQuery();
            try {
                if (rs.next()) {
                    return rs.getString(1);
                }
            } finally {
                rs.close();
            }
        } catch (SQLException e) {
            throw new RuntimeException("unexpected", e);
        }

        // No row matched, so fall back to the untranslated country name.
        LoggerFactory.getLogger(getClass()).warn("Translate not found! to:" + code.getName() + " locale:" + l);
        return code.getName();
    }

    /**
     * Collects every language code listed for the country, in the order the result set returns
     * them. An empty list means there were no rows.
     */
    public synchronized List<String> getLanguagesInCountry(CountryCode code) {
        try {
            languagesInCountry.setString(1, code.getAlpha2());
            ResultSet rs = languagesInCountry.executeQuery();
            try {
                ArrayList<String> tmp = new ArrayList<String>();
                while (rs.next()) {
                    tmp.add(rs.getString(1));
                }
                return tmp;
            } finally {
                rs.close();
            }

        } catch (SQLException e) {
            throw new RuntimeException("unexpected", e);
        }
    }

    /**
     * Chooses the language in this order: the only listed language; else the hint locale's
     * language if listed; else en, else fr, else the first listed. For example, with languages de,
     * fr, it and a hint of en, both the hint check and the en check miss, so fr is used.
     */
    @Override
    public synchronized String translateToNative(CountryCode code, Locale l) {
        List<String> languages = getLanguagesInCountry(code);
        switch (languages.size()) {
            // With no language on record, the plain name is returned rather than a guess.
            case 0:
                LoggerFactory.getLogger(getClass()).warn("the country has no languages at all: " + code);
                return code.getName();
            case 1:
                String tmp = translate(code, new Locale(languages.get(0)));
                if (tmp == null) {
                    LoggerFactory.getLogger(getClass()).warn("is a language " + languages.get(0) + " in country " + code + " but not translateable");
                    return code.getName();
                }
                return tmp;
            default:
                if (languages.contains(l.getLanguage())) {
                    tmp = translate(code, new Locale(l.getLanguage()));
                    if (tmp == null) {
                        throw new InternalError("is a hinted language " + l.getLanguage() + " in country " + code + " but not translateable");
                    }
                    return tmp;
                }

                if (languages.contains("en")) {
                    tmp = translate(code, new Locale("en"));
                    if (tmp == null) {
                        throw new InternalError("en is defined in country " + code + " but not translateable");
                    }
                    return tmp;
                }

                if (languages.contains("fr")) {
                    tmp = translate(code, new Locale("fr"));
                    if (tmp == null) {
                        throw new InternalError("fr is defined in country " + code + " but not translateable");
                    }
                    return tmp;
                }

                tmp = translate(code, new Locale(languages.get(0)));
                if (tmp == null) {
                    throw new InternalError("is a language " + languages.get(0) + " in country " + code + " but not translateable");
                }
                return tmp;
        }

    }


}
