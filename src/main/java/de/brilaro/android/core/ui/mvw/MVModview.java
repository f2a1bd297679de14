package de.brilaro.android.core.ui.mvw;

import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.brilaro.android.core.ui.mvw.modstate.MCSH;

/**
 * The children state handlers of an mvw list: every bind, click, long press and touch of a child goes
 * to each handler.
 */
public class MVModview {

    private final List<MCSH> mHandlers = new CopyOnWriteArrayList<>();
    private int mViewsToKeep = 0;
    private final Runnable mRebind;

    public MVModview(Runnable rebind) {
        mRebind = rebind;
    }

    public void addChildrenStateHandler(MCSH handler) {
        mHandlers.add(handler);
        mRebind.run();
    }

    public void removeChildrenStateHandler(MCSH handler) {
        if (handler != null) {
            mHandlers.remove(handler);
        }
    }

    /** Tells the handlers about every child again (e.g. after their state changed). */
    public void rebind() {
        mRebind.run();
    }

    /** How many item views the list keeps for reuse. */
    public void setNumberOfViewsToKeepInRecycler(int count) {
        mViewsToKeep = count;
    }

    public int getNumberOfViewsToKeepInRecycler() {
        return mViewsToKeep;
    }

    public void bound(View child, int position) {
        for (MCSH h : mHandlers) {
            h.onChildBound(child, position);
        }
    }

    public boolean clicked(View child, int position) {
        boolean consumed = false;
        for (MCSH h : mHandlers) {
            consumed |= h.onChildClicked(child, position);
        }
        return consumed;
    }

    public boolean longPressed(View child, int position) {
        boolean consumed = false;
        for (MCSH h : mHandlers) {
            consumed |= h.onChildLongPressed(child, position);
        }
        return consumed;
    }

    public void released(View child, int position) {
        for (MCSH h : mHandlers) {
            h.onChildReleased(child, position);
        }
    }

    public void pressed(View child, int position, boolean pressed) {
        for (MCSH h : mHandlers) {
            h.onChildPressed(child, position, pressed);
        }
    }
}
