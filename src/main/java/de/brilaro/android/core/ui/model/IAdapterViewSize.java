package de.brilaro.android.core.ui.model;

import android.view.View;
import android.view.ViewGroup;

/**
 * An adapter that can give a view of an item only for measuring (unbound).
 */
public interface IAdapterViewSize {

    View getSize(int position, View convertView, ViewGroup parent);
}
