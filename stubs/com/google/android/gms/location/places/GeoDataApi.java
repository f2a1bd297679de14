package com.google.android.gms.location.places;

/*
 * Stand-in for Google Play services (not served by the registries here): only the members the app calls,
 * doing plain local work. See the README (stand-ins).
 */
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Place lookups, answered from the {@link Places.PlaceSource} the host set (none: no places).
 */
public class GeoDataApi {

    GeoDataApi() {
    }

    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        return new PendingResult<>(() -> {
            List<Place> found = new ArrayList<>();
            for (String id : placeIds) {
                for (Place p : Places.source().places()) {
                    if (p.getId().equals(id)) {
                        found.add(p);
                    }
                }
            }
            return new PlaceBuffer(found);
        });
    }

    /**
     * The places whose name or address contains the text (case-insensitive), in the bounds if given.
     */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query, LatLngBounds bounds,
                                                                                   AutocompleteFilter filter) {
        return new PendingResult<>(() -> {
            List<AutocompletePrediction> found = new ArrayList<>();
            String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
            if (!q.isEmpty()) {
                for (Place p : Places.source().places()) {
                    String text = (p.getName() + " " + p.getAddress()).toLowerCase(Locale.ROOT);
                    if (text.contains(q) && (bounds == null || bounds.contains(p.getLatLng()))) {
                        found.add(new AutocompletePrediction(p.getId(), p.getName().toString(), p.getAddress().toString()));
                    }
                }
            }
            return new AutocompletePredictionBuffer(found);
        });
    }
}
