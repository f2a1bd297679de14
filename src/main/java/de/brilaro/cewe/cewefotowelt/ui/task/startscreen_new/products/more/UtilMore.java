package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.more;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import de.brilaro.cewe.applib.core.analytics.actions.ExternalAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.sources.SourceCWCloud;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.cewefotowelt.R;

import java.util.List;
import java.util.concurrent.ExecutionException;

import std.annotations.NotInMain;

/**
 * The actions of the "more" tiles: the app store, web pages and the cloud check.
 */
public class UtilMore {

    private static Intent storeIntent(Context context) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + Uri.encode(context.getString(R.string.store_publisher_name))));
    }

    /**
     * Whether an app store can show the publisher's apps.
     */
    public static boolean isPlayStoreSupported(Context context) {
        return storeIntent(context).resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * Opens the publisher's apps in the app store.
     */
    public static void openPlayStoreAdjust(Context context, ExternalAction action) {
        track(context, action);
        Intent intent = storeIntent(context);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openBrowser(Context context, String url, ExternalAction action) {
        track(context, action);
        UIController.openBrowser(context, url);
    }

    private static void track(Context context, ExternalAction action) {
        if (action != null) {
            UIController.getInstance(context).getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventExternal(action);
        }
    }

    /**
     * Whether the key account is a trading partner of the cloud (so "my photos" is offered).
     */
    @NotInMain
    public static boolean isCMPSupportedByTradingPartner(UIController controller, int keyaccountId) throws ExecutionException, InterruptedException {
        List<Integer> partners = SourceCWCloud.getTradingPartnersList(controller);
        if (partners == null) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            throw new ExecutionException(new IllegalStateException("trading partners not available"));
        }
        return partners.contains(keyaccountId);
    }
}
