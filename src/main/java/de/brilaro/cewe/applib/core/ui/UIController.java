package de.brilaro.cewe.applib.core.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;

import de.brilaro.android.core.app2.service.ServiceActivityEvents;
import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.CFWModuleManager;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.ListenableFuture;

/**
 * The app library's screen controller, on the framework's {@link de.brilaro.android.core.ui.lifecycle.UIController}.
 * The app's controller says which screen is the start screen and how the app restarts.
 */
public abstract class UIController<A extends AppCompatActivity> extends de.brilaro.android.core.ui.lifecycle.UIController<A> {

    private volatile boolean mSetupCeweDone;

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

    /**
     * @return the app's module manager
     */
    public CFWModuleManager getCEWE() {
        return ((AbsApplicationCewe) getContext().getApplicationContext()).getCEWEModuleManager();
    }

    /**
     * Shows the future through this controller's future manager.
     *
     * @return the future
     */
    public <V> ListenableFuture<V> handleFuture(ListenableFuture<V> future) {
        return getFutureManager().prepare(future).attach();
    }

    /**
     * Opens the device's network settings.
     */
    public void openNetworkSettings() {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    /**
     * Goes back to the start screen.
     */
    public void goBackToHome() {
        switchToUIStateStart(UIStates.UIDirection.Backward);
    }

    /**
     * Told by the activity once the app's setup (modules, migration, resource cleanup) is done.
     */
    public void notifySetupCeweIsDone() {
        mSetupCeweDone = true;
    }

    public boolean isSetupCeweDone() {
        return mSetupCeweDone;
    }

    public abstract void switchToUIStateStart(UIStates.UIDirection direction);

    public abstract void restartModules();

    public abstract void resetApplication();
}
