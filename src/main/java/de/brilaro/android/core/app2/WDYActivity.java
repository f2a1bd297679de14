package de.brilaro.android.core.app2;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import de.brilaro.android.core.app2.service.ServiceActivityEvents;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.services.ServiceContainer;
import std.services.Services;

/**
 * An AppCompatActivity whose services live in the application's service container. On create it
 * exports itself (as Activity), its {@link ServiceActivityEvents} and the main-thread Executor,
 * and it hands its life-cycle, key and menu events to the ServiceActivityEvents. On destroy that
 * module is removed with the modules depending on it.
 */
public class WDYActivity<App extends WDYApplication> extends AppCompatActivity implements WDYAppCompatActivity {

    /** Key under which the support library saves the fragments. */
    private static final String SAVED_FRAGMENTS = "android:support:fragments";

    private ServiceActivityEvents<WDYActivity<App>> mEvents;
    private ServiceContainer.DeclaredModule mModule;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && FeaturesWDYApp.ClearFragmentManagerOnSavedInstance.isActive()) {
            savedInstanceState.remove(SAVED_FRAGMENTS);
        }
        super.onCreate(savedInstanceState);
        mEvents = new ServiceActivityEvents<>(this);
        Executor main = Exec.inMain();
        mModule = Services.provide(this, this, mEvents, main);
    }

    @SuppressWarnings("unchecked")
    public App getWDYApplication() {
        return (App) getApplication();
    }

    @Override
    public ServiceContainer getServiceContainer() {
        return getWDYApplication().getServiceContainer();
    }

    /** The events of this activity. */
    public ServiceActivityEvents<WDYActivity<App>> getActivityEvents() {
        return mEvents;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mEvents.dispatch((c, a) -> {
            c.onActivityPostCreate(a, savedInstanceState);
            return false;
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mEvents.dispatch((c, a) -> {
            c.onActivityNewIntent(a, intent);
            return false;
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mEvents.dispatch((c, a) -> {
            c.onActivityResult(a, requestCode, resultCode, data);
            return false;
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mEvents.dispatch((c, a) -> {
            c.onActivityRequestPermissionsResult(a, requestCode, permissions, grantResults);
            return false;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mEvents.dispatch((c, a) -> {
            c.onActivityResume(a);
            return false;
        });
        mEvents.setResumed(true);
    }

    @Override
    protected void onPause() {
        mEvents.setResumed(false);
        mEvents.dispatch((c, a) -> {
            c.onActivityPause(a);
            return false;
        });
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mEvents.dispatch((c, a) -> {
            c.onActivityConfigurationChanged(a, newConfig);
            return false;
        });
    }

    @Override
    public void onBackPressed() {
        if (!mEvents.dispatch((c, a) -> c.onActivityBackPressed(a))) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mEvents.dispatch((c, a) -> c.onActivityKeyDown(a, keyCode, event)) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mEvents.dispatch((c, a) -> c.onActivityKeyUp(a, keyCode, event)) || super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return mEvents.dispatch((c, a) -> c.onActivityCreateOptionsMenu(a, menu)) || super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return mEvents.dispatch((c, a) -> c.onActivityOptionsItemSelected(a, item)) || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return mEvents.dispatch((c, a) -> c.onActivityContextItemSelected(a, item)) || super.onContextItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        mEvents.dispatch((c, a) -> {
            c.onActivityDestroy(a);
            return false;
        });
        if (mModule != null) {
            mModule.remove();
        }
        super.onDestroy();
    }
}
