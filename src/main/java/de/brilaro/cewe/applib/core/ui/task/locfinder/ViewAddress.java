package de.brilaro.cewe.applib.core.ui.task.locfinder;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.cewe.xtci.model.StoreLocation;

import java.util.Locale;

/**
 * A row of the store list: the store's name, its address and its distance.
 */
public class ViewAddress extends LinearLayout {

    /**
     * A store as a row shows it.
     */
    public static class ViewAddressModel {
        private final StoreLocation mStoreLocation;

        public ViewAddressModel(StoreLocation storeLocation) {
            mStoreLocation = storeLocation;
        }

        public StoreLocation getStoreLocation() {
            return mStoreLocation;
        }

        public String getTitle() {
            return text(mStoreLocation.getName());
        }

        public String getAddress() {
            String zipCity = (text(mStoreLocation.getZip()) + " " + text(mStoreLocation.getCity())).trim();
            String street = text(mStoreLocation.getStreet());
            return street.isEmpty() ? zipCity : street + ", " + zipCity;
        }

        private static String text(InnerElementString s) {
            return s == null || s.getValue() == null ? "" : s.getValue();
        }
    }

    private final TextView mTitle;
    private final TextView mAddress;
    private final TextView mDistance;

    public ViewAddress(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = UIProperties.GetPadding();
        setPadding(padding, padding, padding, padding);
        mTitle = new TextView(context);
        mTitle.setTypeface(Typeface.DEFAULT_BOLD);
        mTitle.setTextSize(16);
        addView(mTitle);
        mAddress = new TextView(context);
        addView(mAddress);
        mDistance = new TextView(context);
        addView(mDistance);
    }

    public void setModel(ViewAddressModel model) {
        mTitle.setText(model.getTitle());
        mAddress.setText(model.getAddress());
        StoreLocation s = model.getStoreLocation();
        mDistance.setText(s.getDistance() == null ? "" : String.format(Locale.getDefault(), "%.1f km", s.getDistance().getValue()));
    }
}
