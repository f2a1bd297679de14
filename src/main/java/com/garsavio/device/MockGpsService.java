/*
 * Feeds stored coordinates to the system as the GPS location through a test provider. The first
 * setCoordinates call registers and enables the provider and starts a timer. The timer's task
 * calls pushLocation every two seconds after a half-second delay. Later calls only change the
 * stored coordinates, which the next tick picks up. stop cancels the timer and removes the
 * provider, and clearing timer lets a later setCoordinates start everything again.
 */
package com.garsavio.device;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.SystemClock;

import com.garsavio.util.ErrorLog;

import java.util.Timer;

public class MockGpsService
{
    double latitude;
    double longitude;
    LocationManager locationManager;
    Timer timer;

    private static MockGpsService instance;
    /**
     * One instance per process, created on the first call; later calls ignore their context.
     */
    public static MockGpsService getInstance(Context context)
    {
        if (instance == null)
            instance = new MockGpsService(context);

        return instance;
    }

    private MockGpsService(Context context)
    {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private void Start()
    {
        ErrorLog.log("Starting mock location service.", 5);

        // Declares a provider with no network, satellite, cell, cost, altitude, speed or bearing
        // support, at low power and fine accuracy, then enables it.
        locationManager.addTestProvider(LocationManager.GPS_PROVIDER, false, false, false, false, false, false, false, android.location.Criteria.POWER_LOW, android.location.Criteria.ACCURACY_FINE);
        locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);

        timer = new Timer();
        timer.schedule(new MockGpsTask(this), 500, 2000);
    }

    final void pushLocation()
    {
        setLocation(latitude, longitude);
    }

    private void setLocation(double latitude, double longitude)
    {
        try
        {
            ErrorLog.log("MockGps: set " + latitude + " " + longitude, 5);

            Location mockLocation = new Location(LocationManager.GPS_PROVIDER);
            
            // From API 17 a location needs elapsed realtime, time and accuracy to count as
            // complete, which setTestProviderLocation checks; the guard exists because this setter
            // is missing on earlier versions.
            if (Build.VERSION.SDK_INT >= 17)
            {
                mockLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            }
            
            mockLocation.setLatitude(latitude);
            mockLocation.setLongitude(longitude);
            mockLocation.setAccuracy(16);
            mockLocation.setAltitude(0);
            mockLocation.setTime(System.currentTimeMillis());
            mockLocation.setBearing(0);

            locationManager.setTestProviderLocation(LocationManager.GPS_PROVIDER, mockLocation);
        }
        catch (Exception ex)
        {
            ErrorLog.logException(ex);
        }
    }

    /**
     * Set the coordinates to distribute
     */
    public void setCoordinates(double latitude, double longitude)
    {
        this.latitude = latitude;
        this.longitude = longitude;

        if (timer == null)
            Start();
    }

    /**
     * Stop the service and remove the mock provider
     */
    private void stopService()
    {
        try
        {
            if (timer != null)
                timer.cancel();
            
            locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, false);
            locationManager.removeTestProvider(LocationManager.GPS_PROVIDER);
        }
        catch (Exception ex)
        {
            ErrorLog.logFailure("Failed to stop MockGPSUtil", ex);
        }
        finally
        {
            ErrorLog.log("Closed mock location service.", 5);
            // Cleared even when removal fails, so the next setCoordinates runs Start again.
            timer = null;
        }
    }
    
    /**
     * Stop the service and remove the mock provider
     */
    public void stop()
    {
        stopService();
    }
}
