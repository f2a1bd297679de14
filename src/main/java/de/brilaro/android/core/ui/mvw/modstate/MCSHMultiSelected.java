package de.brilaro.android.core.ui.mvw.modstate;

import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Several children selected by clicks, kept by their view ids. In SELECT mode a click selects, in
 * DESELECT mode a click toggles.
 */
public class MCSHMultiSelected implements MCSH {

    public enum ClickMode {
        SELECT,
        DESELECT
    }

    public interface MCSHSelectedListener {
        void onSelectionChanged(View view, int position, boolean selected);

        void onClickedSelected(View view, int position);
    }

    private final Set<Integer> mSelected = new LinkedHashSet<>();
    private final List<MCSHSelectedListener> mListeners = new CopyOnWriteArrayList<>();
    private ClickMode mClickMode = ClickMode.SELECT;

    public void setClickMode(ClickMode mode) {
        mClickMode = mode;
    }

    public void registerListner(MCSHSelectedListener listener) {
        mListeners.add(listener);
    }

    public void clearListener() {
        mListeners.clear();
    }

    public void selectByItemId(int itemId) {
        mSelected.add(itemId);
    }

    /** The view ids of the selected children. */
    public List<Integer> getSelectedItems() {
        return new ArrayList<>(mSelected);
    }

    public void clearAllStates() {
        mSelected.clear();
    }

    @Override
    public void onChildBound(View child, int position) {
        child.setSelected(mSelected.contains(child.getId()));
    }

    @Override
    public boolean onChildClicked(View child, int position) {
        int id = child.getId();
        if (mSelected.contains(id)) {
            if (mClickMode == ClickMode.DESELECT) {
                mSelected.remove(id);
                child.setSelected(false);
                for (MCSHSelectedListener l : mListeners) {
                    l.onSelectionChanged(child, position, false);
                }
            } else {
                for (MCSHSelectedListener l : mListeners) {
                    l.onClickedSelected(child, position);
                }
            }
        } else {
            mSelected.add(id);
            child.setSelected(true);
            for (MCSHSelectedListener l : mListeners) {
                l.onSelectionChanged(child, position, true);
            }
        }
        return true;
    }
}
