package com.google.android.gms.common.api;

/*
 * Stand-in for Google Play services (not served by the registries here): only the members the app calls,
 * doing plain local work. See the README (stand-ins).
 */
public interface ResultCallback<R> {
    void onResult(R result);
}
