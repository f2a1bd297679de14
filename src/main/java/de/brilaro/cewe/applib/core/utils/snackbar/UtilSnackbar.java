package de.brilaro.cewe.applib.core.utils.snackbar;

import android.support.design.widget.Snackbar;
import android.view.View;

/**
 * Shows short messages at the bottom of a view.
 */
public final class UtilSnackbar {

    private UtilSnackbar() {
    }

    /**
     * Shows the message.
     *
     * @param duration a Snackbar duration (-2: until dismissed, -1: short, 0: long)
     */
    public static SnackbarContentLayout make(View view, int textRes, int duration) {
        Snackbar s = Snackbar.make(view, textRes, duration);
        s.show();
        return new SnackbarContentLayout(s);
    }
}
