package de.brilaro.android.core.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

/**
 * Makes the app use networks of one kind.
 */
public final class NetworkPrioritizer {

    private NetworkPrioritizer() {
    }

    /**
     * While it lives, the process uses a network of the type (ConnectivityManager.TYPE_*) as soon
     * as one is available; destroy goes back to the default network.
     */
    public static class NetworkPreference {

        private final ConnectivityManager mCm;
        private final ConnectivityManager.NetworkCallback mCallback;

        public NetworkPreference(Context context, int networkType) {
            mCm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            int transport = networkType == ConnectivityManager.TYPE_WIFI ? NetworkCapabilities.TRANSPORT_WIFI
                    : networkType == ConnectivityManager.TYPE_ETHERNET ? NetworkCapabilities.TRANSPORT_ETHERNET
                    : NetworkCapabilities.TRANSPORT_CELLULAR;
            mCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    mCm.bindProcessToNetwork(network);
                }

                @Override
                public void onLost(Network network) {
                    if (network.equals(mCm.getBoundNetworkForProcess())) {
                        mCm.bindProcessToNetwork(null);
                    }
                }
            };
            mCm.requestNetwork(new NetworkRequest.Builder().addTransportType(transport).build(), mCallback);
        }

        public void destroy() {
            mCm.unregisterNetworkCallback(mCallback);
            mCm.bindProcessToNetwork(null);
        }
    }
}
