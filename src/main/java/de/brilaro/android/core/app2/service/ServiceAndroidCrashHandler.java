package de.brilaro.android.core.app2.service;

import std.services.services.ServiceCrashHandler;

/**
 * The crash handler service of an Android app: the uncaught exceptions of every thread reach the
 * listeners; each crash is also written to the Android log.
 */
public class ServiceAndroidCrashHandler extends ServiceCrashHandler {

    public ServiceAndroidCrashHandler() {
        addListener((thread, throwable) -> android.util.Log.e("CrashHandler", "uncaught in " + thread.getName(), throwable));
    }
}
