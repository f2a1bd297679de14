package de.brilaro.android.core.ui.mvw.model;

import android.widget.BaseAdapter;

/**
 * Adapter of the mvw list widgets. Besides changed and invalidated it tells that items were
 * added at the end.
 */
public abstract class MVAbsAdapter extends BaseAdapter {

    /** Items were added at the end; the lists add their views. */
    public void notifyDataSetAdded() {
        notifyDataSetChanged();
    }
}
