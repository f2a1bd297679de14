package de.brilaro.android.core.geo;

import android.app.Application;
import android.location.Address;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Finds places by name with the platform geocoder of the app's Context.
 */
public class Geocoder {

    private final android.location.Geocoder mGeocoder;

    public Geocoder() {
        mGeocoder = new android.location.Geocoder(application(), Locale.getDefault());
    }

    private static Application application() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no application", e);
        }
    }

    /** Up to max places matching the name within the country (ISO code); may block. */
    public List<Address> getFromLocationName(String name, int max, String country) throws IOException {
        String query = country == null || country.isEmpty() ? name : name + ", " + new Locale("", country).getDisplayCountry(Locale.ENGLISH);
        return mGeocoder.getFromLocationName(query, max);
    }
}
