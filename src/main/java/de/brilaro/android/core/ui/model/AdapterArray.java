package de.brilaro.android.core.ui.model;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A list or spinner adapter over a list of items, each shown as one text; subclasses say how an item reads.
 */
public abstract class AdapterArray<T> extends BaseAdapter implements SpinnerAdapter {

    protected final Context mContext;
    private List<T> mArray;
    private float mTextSize = 15f;

    public AdapterArray(Context context, List<T> array) {
        mContext = context;
        mArray = array == null ? new ArrayList<T>() : array;
    }

    /**
     * Puts the item's text into the view.
     */
    protected abstract void setText(T item, TextView textView, int position);

    public void setArray(List<T> array) {
        mArray = array == null ? new ArrayList<T>() : array;
        notifyDataSetChanged();
    }

    public List<T> getArray() {
        return mArray;
    }

    public void setTextSize(float size) {
        mTextSize = size;
    }

    @Override
    public int getCount() {
        return mArray.size();
    }

    @Override
    public T getItem(int position) {
        return mArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
        int padding = UIProperties.GetPadding();
        view.setPadding(padding, padding, padding, padding);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
        setText(getItem(position), view, position);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
