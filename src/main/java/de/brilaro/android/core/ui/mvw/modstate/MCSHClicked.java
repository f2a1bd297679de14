package de.brilaro.android.core.ui.mvw.modstate;

import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells listeners which child was clicked.
 */
public class MCSHClicked implements MCSH {

    public interface MCSHClickedListener {
        void onClicked(View view, int position);
    }

    private final List<MCSHClickedListener> mListeners = new CopyOnWriteArrayList<>();

    public void registerListner(MCSHClickedListener listener) {
        mListeners.add(listener);
    }

    @Override
    public boolean onChildClicked(View child, int position) {
        for (MCSHClickedListener l : mListeners) {
            l.onClicked(child, position);
        }
        return !mListeners.isEmpty();
    }
}
