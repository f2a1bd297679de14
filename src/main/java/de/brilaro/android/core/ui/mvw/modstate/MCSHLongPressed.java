package de.brilaro.android.core.ui.mvw.modstate;

import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells listeners which child was long-pressed and when it was released again.
 */
public class MCSHLongPressed implements MCSH {

    public interface MCSHLongPressedAndRelasedListener {
        void onLongPressed(View view, int index);

        /** The finger was lifted after the long press. */
        default void onLongPressRelease(View view, int index) {
        }
    }

    private final List<MCSHLongPressedAndRelasedListener> mListeners = new CopyOnWriteArrayList<>();
    private int mPressed = -1;

    public void registerListner(MCSHLongPressedAndRelasedListener listener) {
        mListeners.add(listener);
    }

    public void clearListener() {
        mListeners.clear();
    }

    @Override
    public boolean onChildLongPressed(View child, int position) {
        mPressed = position;
        for (MCSHLongPressedAndRelasedListener l : mListeners) {
            l.onLongPressed(child, position);
        }
        return !mListeners.isEmpty();
    }

    @Override
    public void onChildReleased(View child, int position) {
        if (mPressed == position) {
            mPressed = -1;
            for (MCSHLongPressedAndRelasedListener l : mListeners) {
                l.onLongPressRelease(child, position);
            }
        }
    }
}
