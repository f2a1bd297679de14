package com.adjust.sdk;

import android.content.Context;

/**
 * Stand-in for the Adjust SDK's configuration (see {@link Adjust}): app token, environment and attribution
 * listener.
 */
public class AdjustConfig {

    private final Context mContext;
    private final String mAppToken;
    private final String mEnvironment;
    private OnAttributionChangedListener mListener;

    public AdjustConfig(Context context, String appToken, String environment) {
        mContext = context;
        mAppToken = appToken;
        mEnvironment = environment;
    }

    public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
        mListener = listener;
    }
}
