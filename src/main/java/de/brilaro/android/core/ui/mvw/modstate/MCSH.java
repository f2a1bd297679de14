package de.brilaro.android.core.ui.mvw.modstate;

import android.view.View;

/**
 * A children state handler of a list: told when a child view is bound to its item and when the
 * user clicks, long-presses or releases it. Returning true consumes the event.
 */
public interface MCSH {

    default void onChildBound(View child, int position) {}

    default boolean onChildClicked(View child, int position) { return false; }

    default boolean onChildLongPressed(View child, int position) { return false; }

    default void onChildReleased(View child, int position) {}

    default void onChildPressed(View child, int position, boolean pressed) {}
}
