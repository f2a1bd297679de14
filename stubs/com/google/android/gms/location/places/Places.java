package com.google.android.gms.location.places;

/*
 * Stand-in for Google Play services (not served by the registries here): only the members the app calls,
 * doing plain local work. See the README (stand-ins).
 */
import com.google.android.gms.common.api.Api;

import java.util.Collections;
import java.util.List;

/**
 * The places service. Its places come from a source the host sets (e.g. the stores the ordering service knows);
 * without one it knows none.
 */
public final class Places {

    /**
     * Where the places come from.
     */
    public interface PlaceSource {
        List<Place> places() throws Exception;
    }

    public static final Api<Void> GEO_DATA_API = new Api<>("Places.GEO_DATA_API");
    public static final GeoDataApi GeoDataApi = new GeoDataApi();

    private static volatile PlaceSource sSource = Collections::emptyList;

    private Places() {
    }

    public static void setSource(PlaceSource source) {
        sSource = source == null ? Collections::emptyList : source;
    }

    static PlaceSource source() {
        return sSource;
    }
}
