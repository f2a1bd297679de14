package com.google.android.gms.maps;

/*
 * Stand-in for Google Play services (not served by the registries here): only the members the app calls,
 * doing plain local work. See the README (stand-ins).
 */
import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /**
     * @return 0: nothing to set up for the plain map
     */
    public static int initialize(Context context) {
        return 0;
    }
}
