package com.google.android.gms.common.api;

/*
 * Stand-in for Google Play services (not served by the registries here): only the members the app calls,
 * doing plain local work. See the README (stand-ins).
 */
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A connection to the services; here only a flag (the services answer locally).
 */
public class GoogleApiClient {
    private final Context mContext;
    private final List<Api<?>> mApis;
    private volatile boolean mConnected;

    private GoogleApiClient(Context context, List<Api<?>> apis) {
        mContext = context;
        mApis = apis;
    }

    public void connect() {
        mConnected = true;
    }

    public void disconnect() {
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public static final class Builder {
        private final Context mContext;
        private final List<Api<?>> mApis = new ArrayList<>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addApi(Api<?> api) {
            mApis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mContext, new ArrayList<>(mApis));
        }
    }
}
