package com.google.android.gms.location.places;

/*
 * Stand-in for Google Play services (not served by the registries here): only the members the app calls,
 * doing plain local work. See the README (stand-ins).
 */
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AutocompletePredictionBuffer implements Iterable<AutocompletePrediction> {
    private final List<AutocompletePrediction> mPredictions;

    public AutocompletePredictionBuffer(List<AutocompletePrediction> predictions) {
        mPredictions = new ArrayList<>(predictions);
    }

    public int getCount() {
        return mPredictions.size();
    }

    public AutocompletePrediction get(int index) {
        return mPredictions.get(index);
    }

    @Override
    public Iterator<AutocompletePrediction> iterator() {
        return mPredictions.iterator();
    }

    public void release() {
    }
}
