package de.brilaro.cewe.applib.core.ui.task.locfinder;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import de.brilaro.cewe.xtci.model.StoreLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import std.Optional;
import std.Procedure;

/**
 * The store finder with a map: the map with a marker per store found above the list of the stores. A store tapped
 * in the list is selected (its marker stands out) and shown in the extra view below.
 */
public class ViewLocationFinderGoogleMap extends LinearLayout {

    private final MapView mMapView;
    private final AdapterLocationSearch mAdapter;
    private final ListView mListView;
    @Nullable
    private final AbsExtraBottomView mExtraBottomView;
    private final Procedure<Optional<StoreLocation>> mOnStoreChosen;
    private final List<StoreLocation> mCustomLocations = new ArrayList<>();
    private LocationFinderFactory.FinderOptions[] mOptions = new LocationFinderFactory.FinderOptions[0];
    @Nullable
    private StoreLocation mSelected;
    @Nullable
    private LocationQuery mQuery;

    public ViewLocationFinderGoogleMap(Context context, View mapContainer, MapView mapView, @Nullable Locale locale,
                                       Procedure<Optional<StoreLocation>> onStoreChosen, int textResForSelection, @Nullable AbsExtraBottomView extraBottomView) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        mMapView = mapView;
        mOnStoreChosen = onStoreChosen;
        mExtraBottomView = extraBottomView;
        addView(mapContainer, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        mAdapter = new AdapterLocationSearch(context, locale);
        mListView = new ListView(context);
        mListView.setAdapter(mAdapter);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener((parent, view, position, id) -> select(mAdapter.getItem(position).getStoreLocation()));
        addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                mSelected = null;
                updateMarkers();
            }
        });
        if (mExtraBottomView != null) {
            addView(mExtraBottomView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    private void select(StoreLocation store) {
        mSelected = store;
        updateMarkers();
        if (mExtraBottomView != null) {
            mExtraBottomView.onStoreSelected(store);
        }
    }

    private void updateMarkers() {
        List<LatLng> positions = new ArrayList<>();
        LatLng selected = null;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            LatLng p = position(mAdapter.getItem(i).getStoreLocation());
            if (p != null) {
                positions.add(p);
            }
        }
        for (StoreLocation s : mCustomLocations) {
            LatLng p = position(s);
            if (p != null) {
                positions.add(p);
            }
        }
        if (mSelected != null) {
            selected = position(mSelected);
        }
        mMapView.setMarkers(positions, selected);
    }

    @Nullable
    private static LatLng position(StoreLocation s) {
        return s.getLatitude() == null || s.getLongitude() == null ? null : new LatLng(s.getLatitude().getValue(), s.getLongitude().getValue());
    }

    /**
     * Searches the stores around the device's position.
     */
    public void search(LocationQuery query) {
        mQuery = query;
        mAdapter.search(getContext(), query);
    }

    /**
     * Extra places shown on the map (not from the service).
     */
    public void setCustomStoreLocations(List<StoreLocation> locations) {
        mCustomLocations.clear();
        if (locations != null) {
            mCustomLocations.addAll(locations);
        }
        updateMarkers();
    }

    public void setOptions(LocationFinderFactory.FinderOptions[] options) {
        mOptions = options == null ? new LocationFinderFactory.FinderOptions[0] : options;
        mListView.setVisibility(Arrays.asList(mOptions).contains(LocationFinderFactory.FinderOptions.HIDE_LISTVIEW) ? GONE : VISIBLE);
    }

    public Optional<StoreLocation> getSelectedStore() {
        return mSelected == null ? Optional.none() : Optional.some(mSelected);
    }

    public void hideWait() {
    }

    /**
     * The position picked by a place search, null when none.
     */
    public LatLng getCustomPickedCoordinates() {
        return mAdapter.getLatLngForCustomPickedPoint();
    }

    /**
     * Searches the stores around the position a place search picked.
     */
    public void setMarkerForPlaceId() {
        LatLng p = mAdapter.getLatLngForCustomPickedPoint();
        if (p != null && mQuery != null) {
            mAdapter.search(mQuery, p);
        }
    }

    /**
     * Searches the stores around the position.
     */
    public void selectLocation(LatLng latLng) {
        mAdapter.setLatLngForCustomPickedPoint(latLng);
        setMarkerForPlaceId();
    }

    public boolean closeExtraView() {
        return mExtraBottomView != null && mExtraBottomView.closeView();
    }

    /**
     * Reports the selected store (none when nothing is selected).
     */
    public void chooseSelected() {
        mOnStoreChosen.apply(getSelectedStore());
    }
}
