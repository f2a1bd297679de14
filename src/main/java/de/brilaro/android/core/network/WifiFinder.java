package de.brilaro.android.core.network;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.SettableFuture;

/**
 * Finds open Wi-Fi networks whose names start with one of the given prefixes and connects to
 * them.
 */
@SuppressWarnings("deprecation")
@SuppressLint("MissingPermission")
public class WifiFinder {

    /** How long connecting may take. */
    private static final long CONNECT_TIMEOUT_MS = 15000;

    private final Context  mContext;
    private final String[] mSsidPrefixes;

    public WifiFinder(Context context, String[] ssidPrefixes) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mSsidPrefixes = ssidPrefixes;
    }

    private static WifiManager wifi(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private boolean matches(String ssid) {
        if (ssid == null) {
            return false;
        }
        for (String p : mSsidPrefixes) {
            if (ssid.startsWith(p)) {
                return true;
            }
        }
        return false;
    }

    private List<ScanResult> filter(List<ScanResult> results) {
        List<ScanResult> list = new ArrayList<>();
        if (results != null) {
            for (ScanResult r : results) {
                if (matches(r.SSID)) {
                    list.add(r);
                }
            }
        }
        return list;
    }

    /** The matching networks; with startScan after a fresh scan, else from the last scan. */
    public ListenableFuture<List<ScanResult>> getNetworks(boolean startScan) {
        SettableFuture<List<ScanResult>> future = SettableFuture.create();
        WifiManager wm = wifi(mContext);
        if (!startScan) {
            future.set(filter(wm.getScanResults()));
            return future;
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mContext.unregisterReceiver(this);
                future.set(filter(wm.getScanResults()));
            }
        };
        mContext.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        if (!wm.startScan()) {
            mContext.unregisterReceiver(receiver);
            future.set(filter(wm.getScanResults()));
        }
        return future;
    }

    /** Connects to the (open) network and waits until connected; false on failure or timeout. */
    public boolean connect(ScanResult network) throws InterruptedException {
        WifiManager wm = wifi(mContext);
        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = "\"" + network.SSID + "\"";
        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        int netId = wm.addNetwork(conf);
        if (netId == -1) {
            return false;
        }
        try {
            return connect(mContext, netId).get();
        } catch (java.util.concurrent.ExecutionException e) {
            return false;
        }
    }

    /** Connects to the configured network with the id; true once connected to it. */
    public static ListenableFuture<Boolean> connect(Context context, int netId) {
        SettableFuture<Boolean> future = SettableFuture.create();
        WifiManager wm = wifi(context);
        if (!wm.enableNetwork(netId, true)) {
            future.set(false);
            return future;
        }
        wm.reconnect();
        new Thread(() -> {
            long end = System.currentTimeMillis() + CONNECT_TIMEOUT_MS;
            try {
                while (System.currentTimeMillis() < end) {
                    WifiInfo info = wm.getConnectionInfo();
                    if (info != null && info.getNetworkId() == netId && info.getSupplicantState() == android.net.wifi.SupplicantState.COMPLETED) {
                        future.set(true);
                        return;
                    }
                    Thread.sleep(250);
                }
                future.set(false);
            } catch (InterruptedException e) {
                future.set(false);
            }
        }, "WifiFinder.connect").start();
        return future;
    }

    public static void disconnect(Context context) {
        wifi(context).disconnect();
    }

    /** The id of the network connected to (-1 for none). */
    public static int getCurrentNetworkId(Context context) throws IOException {
        WifiManager wm = wifi(context);
        if (wm == null) {
            throw new IOException("no Wi-Fi service");
        }
        WifiInfo info = wm.getConnectionInfo();
        return info == null ? -1 : info.getNetworkId();
    }
}
