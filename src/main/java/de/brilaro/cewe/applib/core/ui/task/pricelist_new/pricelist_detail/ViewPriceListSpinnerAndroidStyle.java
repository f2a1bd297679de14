package de.brilaro.cewe.applib.core.ui.task.pricelist_new.pricelist_detail;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import de.brilaro.android.core.ui.model.AdapterArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Several titled spinners one below the other, one per adapter; tells its listener which adapter changed to
 * which position.
 */
public class ViewPriceListSpinnerAndroidStyle extends LinearLayout {

    public interface OnItemChangedListener {
        void onItemChanged(AdapterArray<?> adapter, int position, boolean isCategory);
    }

    private final List<Spinner> mSpinners = new ArrayList<>();
    private final List<AdapterArray<?>> mAdapters = new ArrayList<>();
    private OnItemChangedListener mListener;

    public ViewPriceListSpinnerAndroidStyle(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    /**
     * One spinner per adapter, under its title.
     */
    public void setMultipleAdapters(AdapterArray[] adapters, String[] titles, boolean hideUnnecessary) {
        removeAllViews();
        mSpinners.clear();
        mAdapters.clear();
        for (int i = 0; i < adapters.length; i++) {
            final AdapterArray<?> adapter = adapters[i];
            TextView title = new TextView(getContext());
            title.setText(titles != null && i < titles.length ? titles[i] : "");
            addView(title);
            Spinner spinner = new Spinner(getContext(), Spinner.MODE_DROPDOWN);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (mListener != null) {
                        mListener.onItemChanged(adapter, position, false);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            addView(spinner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            mSpinners.add(spinner);
            mAdapters.add(adapter);
            if (hideUnnecessary && adapter.getCount() <= 1) {
                spinner.setVisibility(GONE);
            }
        }
    }

    public void setOnItemChangedListener(OnItemChangedListener listener) {
        mListener = listener;
    }

    public Spinner getSpinner(int index) {
        return mSpinners.get(index);
    }

    public int getSelectedPositionByAdapter(AdapterArray<?> adapter) {
        int i = mAdapters.indexOf(adapter);
        if (i < 0) {
            return 0;
        }
        int pos = mSpinners.get(i).getSelectedItemPosition();
        return pos < 0 ? 0 : pos;
    }

    public void selectChildBy(AdapterArray<?> adapter, int position) {
        int i = mAdapters.indexOf(adapter);
        if (i >= 0 && position < adapter.getCount()) {
            mSpinners.get(i).setSelection(position);
        }
    }

    public void setBackgroundForSpinner(int index, int color) {
        if (index < mSpinners.size()) {
            mSpinners.get(index).setBackgroundColor(color);
        }
    }
}
