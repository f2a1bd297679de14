package com.google.android.gms.location.places;

/*
 * Stand-in for Google Play services (not served by the registries here): only the members the app calls,
 * doing plain local work. See the README (stand-ins).
 */
import com.google.android.gms.common.api.Api;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import standin.XTCIStandIn;

/**
 * The places service. Its places come from a source the host may set; by default they are the stores of the
 * ordering stand-in running in this process (none without one).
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

    private static final PlaceSource STORES = () -> {
        List<Place> places = new ArrayList<>();
        XTCIStandIn server = XTCIStandIn.running();
        if (server != null) {
            for (XTCIStandIn.Store s : server.stores()) {
                places.add(new Place("store-" + s.locId, s.name, s.street + ", " + s.zip + " " + s.city, new LatLng(s.latitude, s.longitude)));
            }
        }
        return places;
    };

    private static volatile PlaceSource sSource = STORES;

    private Places() {
    }

    public static void setSource(PlaceSource source) {
        sSource = source == null ? STORES : source;
    }

    static PlaceSource source() {
        return sSource;
    }
}
