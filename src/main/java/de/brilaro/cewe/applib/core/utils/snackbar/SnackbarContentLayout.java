package de.brilaro.cewe.applib.core.utils.snackbar;

import android.support.design.widget.Snackbar;
import android.view.View;

/**
 * A shown snackbar message, with an optional action button.
 */
public class SnackbarContentLayout {

    private final Snackbar mSnackbar;

    SnackbarContentLayout(Snackbar snackbar) {
        mSnackbar = snackbar;
    }

    public SnackbarContentLayout setAction(int textRes, View.OnClickListener listener) {
        mSnackbar.setAction(textRes, listener);
        return this;
    }

    public void dismiss() {
        mSnackbar.dismiss();
    }
}
