package de.brilaro.cewe.applib.core.ui.task.locfinder.autocomplete;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.LoggerFactory;

/**
 * Proposes places for the text typed into the store search, from the places service.
 */
public class PlaceAutocompleteAdapter extends ArrayAdapter<AutocompletePrediction> implements Filterable {

    private final GoogleApiClient mClient;
    private final LatLngBounds mBounds;
    private final AutocompleteFilter mFilter;
    private List<AutocompletePrediction> mResults = new ArrayList<>();

    public PlaceAutocompleteAdapter(Context context, GoogleApiClient client, LatLngBounds bounds, AutocompleteFilter filter) {
        super(context, android.R.layout.simple_expandable_list_item_2, android.R.id.text1);
        mClient = client;
        mBounds = bounds;
        mFilter = filter;
    }

    @Override
    public int getCount() {
        return mResults.size();
    }

    @Override
    public AutocompletePrediction getItem(int position) {
        return mResults.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        AutocompletePrediction item = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(item.getPrimaryText(null));
        ((TextView) row.findViewById(android.R.id.text2)).setText(item.getSecondaryText(null));
        return row;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<AutocompletePrediction> found = constraint == null ? new ArrayList<>() : predictions(constraint.toString());
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                mResults = results.values == null ? new ArrayList<>() : (List<AutocompletePrediction>) results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return resultValue instanceof AutocompletePrediction ? ((AutocompletePrediction) resultValue).getFullText(null) : super.convertResultToString(resultValue);
            }
        };
    }

    /**
     * Asks the places service; blocks (the filter runs it in the background).
     */
    List<AutocompletePrediction> predictions(String text) {
        List<AutocompletePrediction> list = new ArrayList<>();
        try {
            AutocompletePredictionBuffer buffer = Places.GeoDataApi.getAutocompletePredictions(mClient, text, mBounds, mFilter).await(60, TimeUnit.SECONDS);
            if (buffer != null) {
                for (AutocompletePrediction p : buffer) {
                    list.add(p.freeze());
                }
                buffer.release();
            }
        } catch (RuntimeException e) {
            LoggerFactory.getLogger(PlaceAutocompleteAdapter.class).warn("no place proposals for {}", text, e);
        }
        return list;
    }
}
