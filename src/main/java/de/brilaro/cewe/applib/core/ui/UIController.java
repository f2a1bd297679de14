package de.brilaro.cewe.applib.core.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;

import de.brilaro.android.core.app2.service.ServiceActivityEvents;
import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.core.concurrent.FutureManager;

/**
 * The app library's screen controller, on the framework's {@link de.brilaro.android.core.ui.lifecycle.UIController}.
 */
public class UIController<A extends AppCompatActivity> extends de.brilaro.android.core.ui.lifecycle.UIController<A> {

    public UIController(ServiceActivityEvents<A> events, FutureManager futureManager, ServicePermissions<A> permissions) {
        super(events, futureManager, permissions);
    }

    /**
     * Opens the page in the device's browser.
     */
    public static void openBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
