package de.brilaro.cewe.applib.core.ui.task;

import android.content.Context;

import java.sql.Connection;
import java.util.List;
import java.util.Locale;

import org.slf4j.LoggerFactory;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.resources.provider.keyaccountgroupprovider.ImplKeyaccountGroupProvider;
import de.brilaro.cewe.resources.provider.keyaccountgroupprovider.KeyaccountGroupProvider;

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

    /**
     * @return the partners of the keyaccount group (one per country and language)
     */
    public static List<KeyaccountGroupProvider.Entry> getPartnerEntries(UIController<?> controller, String keyaccountGroup) throws Exception {
        try (Connection conn = controller.getCEWE().getModule(CWMResources.class).getFactory().getConnectionPool().getConnection()) {
            return new ImplKeyaccountGroupProvider(conn).getEntries(keyaccountGroup);
        }
    }

    /**
     * @return the device's locale when the group has a partner in its country that is not deactivated, else the
     * locale of the group's first such partner (the device's locale when there is none)
     */
    public static Locale getDefaultLocaleForPartnerSelection(UIController<?> controller, String keyaccountGroup, List<String> deactivatedCountries) {
        Locale device = getActiveLocale(controller.getContext());
        try {
            Locale first = null;
            for (KeyaccountGroupProvider.Entry e : getPartnerEntries(controller, keyaccountGroup)) {
                String country = e.getLocale().getCountry();
                if (deactivatedCountries != null && deactivatedCountries.contains(country.toUpperCase(Locale.ROOT))) {
                    continue;
                }
                if (country.equalsIgnoreCase(device.getCountry())) {
                    return device;
                }
                if (first == null) {
                    first = e.getLocale();
                }
            }
            return first != null ? first : device;
        } catch (Exception e) {
            LoggerFactory.getLogger(UtilCountrySelection.class).warn("no partners of group {}", keyaccountGroup, e);
            return device;
        }
    }

    /**
     * @return the group's partner for the locale, null when the group has none there
     */
    public static KeyaccountGroupProvider.Entry getDefaultEntryForPartnerSelection(String keyaccountGroup, UIController<?> controller, Locale locale) {
        try (Connection conn = controller.getCEWE().getModule(CWMResources.class).getFactory().getConnectionPool().getConnection()) {
            return new ImplKeyaccountGroupProvider(conn).getEntry(keyaccountGroup, locale);
        } catch (Exception e) {
            LoggerFactory.getLogger(UtilCountrySelection.class).info("no partner of group {} in {}", keyaccountGroup, locale);
            return null;
        }
    }
}
