package de.brilaro.android.core.geo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.SettableFuture;

/**
 * The device location from the network and GPS providers.
 */
public final class Locatiety {

    private Locatiety() {
    }

    private static LocationManager manager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Whether a location provider (network or GPS) is switched on. */
    public static boolean isLocationServiceAvailable(Context context) {
        LocationManager lm = manager(context);
        return lm != null && (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || lm.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    @SuppressLint("MissingPermission")
    private static Location lastKnown(LocationManager lm, long maxAgeMillis) {
        Location best = null;
        for (String p : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            try {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && System.currentTimeMillis() - l.getTime() <= maxAgeMillis
                        && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            } catch (SecurityException | IllegalArgumentException ignored) {
                // provider not allowed or not present
            }
        }
        return best;
    }

    /**
     * The location: a known one not older than maxAgeMillis, else the next update of a provider.
     * Fails when none arrives within timeoutMillis or no provider may be used.
     */
    @SuppressLint("MissingPermission")
    public static ListenableFuture<Location> getLocation(Context context, long maxAgeMillis, long timeoutMillis) {
        SettableFuture<Location> future = SettableFuture.create();
        LocationManager lm = manager(context);
        if (lm == null) {
            future.setException(new IllegalStateException("no location service"));
            return future;
        }
        Location known = lastKnown(lm, maxAgeMillis);
        if (known != null) {
            future.set(known);
            return future;
        }
        Handler main = new Handler(Looper.getMainLooper());
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                lm.removeUpdates(this);
                future.set(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        main.post(() -> {
            try {
                for (String p : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
                    if (lm.isProviderEnabled(p)) {
                        lm.requestLocationUpdates(p, 0, 0, listener, Looper.getMainLooper());
                    }
                }
            } catch (SecurityException e) {
                lm.removeUpdates(listener);
                future.setException(e);
            }
        });
        main.postDelayed(() -> {
            if (!future.isDone()) {
                lm.removeUpdates(listener);
                future.setException(new java.util.concurrent.TimeoutException("no location within " + timeoutMillis + " ms"));
            }
        }, timeoutMillis);
        return future;
    }

    /** Shows the last known network and GPS locations. */
    @SuppressLint("MissingPermission")
    public static void showLocation(Context context) {
        LocationManager lm = manager(context);
        StringBuilder b = new StringBuilder();
        for (String p : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            b.append(p).append(": ");
            try {
                Location l = lm == null ? null : lm.getLastKnownLocation(p);
                b.append(l == null ? "unknown" : l.getLatitude() + ", " + l.getLongitude() + " (±" + l.getAccuracy() + " m)");
            } catch (SecurityException | IllegalArgumentException e) {
                b.append("not available");
            }
            b.append('\n');
        }
        Dlg.showMessage(context, "Location", b.toString());
    }
}
