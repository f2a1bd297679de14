package com.google.android.gms.common.api;

/*
 * Stand-in for Google Play services (not served by the registries here): only the members the app calls,
 * doing plain local work. See the README (stand-ins).
 */
/**
 * Names a service a client may use.
 */
public final class Api<O> {
    private final String mName;

    public Api(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
