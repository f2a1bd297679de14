package com.google.android.gms.location.places;

/*
 * Stand-in for Google Play services (not served by the registries here): only the members the app calls,
 * doing plain local work. See the README (stand-ins).
 */
import java.util.ArrayList;
import java.util.List;

public class PlaceBuffer {
    private final List<Place> mPlaces;

    public PlaceBuffer(List<Place> places) {
        mPlaces = new ArrayList<>(places);
    }

    public int getCount() {
        return mPlaces.size();
    }

    public Place get(int index) {
        return mPlaces.get(index);
    }

    public void release() {
    }
}
