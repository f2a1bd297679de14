package de.brilaro.android.core.ui.mvw.modstate;

import android.view.View;

/**
 * Shows the pressed state on the child being touched.
 */
public class MCSHPressed implements MCSH {

    private View mPressed;

    @Override
    public void onChildPressed(View child, int position, boolean pressed) {
        child.setPressed(pressed);
        mPressed = pressed ? child : null;
    }

    /** The child being touched, or null. */
    public View getPressedView() {
        return mPressed;
    }
}
