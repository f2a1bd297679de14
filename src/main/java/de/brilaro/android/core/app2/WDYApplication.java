package de.brilaro.android.core.app2;

import android.app.Application;
import android.os.SystemClock;

import std.services.ServiceContainer;
import std.services.ServiceContainerHolder;
import std.services.Services;

/**
 * Application holding the process-wide service container. The container exports the Application
 * itself; activities on {@link WDYActivity} declare their services into the same container.
 */
public class WDYApplication extends Application implements ServiceContainerHolder {

    private ServiceContainer mServiceContainer;
    private long             mCreatedAt;

    @Override
    public void onCreate() {
        super.onCreate();
        mCreatedAt = SystemClock.elapsedRealtime();
        Services.provide(this, this);
    }

    @Override
    public synchronized ServiceContainer getServiceContainer() {
        if (mServiceContainer == null) {
            mServiceContainer = ServiceContainer.create();
        }
        return mServiceContainer;
    }

    /** Milliseconds since onCreate. */
    public long getElapsedTime() {
        return SystemClock.elapsedRealtime() - mCreatedAt;
    }
}
