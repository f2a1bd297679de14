package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.cewe.applib.core.R;

/**
 * The workspace page's helpers: asks before a project goes up or down over mobile data.
 */
public final class AdapterPageWorkspace {
    private AdapterPageWorkspace() {
    }

    /**
     * Tells whether the user is to be asked before a transfer over mobile data.
     */
    public interface MobileWarningInfoProvider {
        boolean isMobileWarningEnabled();
    }

    /**
     * Runs the transfer at once, or after the user agreed when the device is on mobile data and
     * the provider asks for a warning.
     */
    public static void runWithMobileWarning(Context context, MobileWarningInfoProvider provider, Runnable transfer) {
        if (provider == null || !provider.isMobileWarningEnabled() || !isOnMobileData(context)) {
            transfer.run();
            return;
        }
        DialogBuilderFactory.showNoYesDialog(context, null, TextRes.from(R.string.workspace_mobile_data_warning),
                Dialog::dismiss, dialog -> {
                    dialog.dismiss();
                    transfer.run();
                });
    }

    @SuppressWarnings("deprecation")
    static boolean isOnMobileData(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
