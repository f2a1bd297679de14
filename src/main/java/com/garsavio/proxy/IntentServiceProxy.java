/*
 * Offers the same status-report and port-request calls as the socket proxy, but over Android
 * intents to a device service. Call packs an action name and up to two string parameters into an
 * intent, aims it at the service that resolves it, and starts that service. RequestPort waits up
 * to 10 seconds for the service's reply broadcast, while ReportStatus returns without waiting.
 */
package com.garsavio.proxy;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;

import com.garsavio.util.ErrorLog;

public class IntentServiceProxy {
    
    public static String ACTION_GET_ASSIGNED_PORT = "GetAssignedPort";
    public static String ACTION_REPORT_STATUS = "ReportStatus";
    
    private static String SERVICE_CLASS_NAME = "com.garsavio.services.deviceservice.GarsavioIntentService";
    
    public final static int NO_PORT = -1;
    private static int RESPONSE_TIMEOUT_MILLIS = 10000;
    
    public static String EXTRA_ACTION = "action";
    public static String EXTRA_PARAM0 = "param0";
    public static String EXTRA_PARAM1 = "param1";
    
    public static String RESPONSE_ACTION = "GarsavioServiceResponce";
    public static String EXTRA_RESPONSE = "response";
    
    Context context;
    
    private static void Call(Context context, String action, String param0, String param1) {
        Intent i = new Intent(SERVICE_CLASS_NAME);

        i.putExtra(EXTRA_ACTION, action);
        i.putExtra(EXTRA_PARAM0, param0);
        i.putExtra(EXTRA_PARAM1, param1);
        
        TryResolveIntent(i, context);
        
        context.startService(i);
    }

    /**
     * Pins the intent to the best-matching service's package and class; if nothing matches,
     * resolveService returns null, the dereference throws, the error is logged and the intent is
     * started without a component.
     */
    private static void TryResolveIntent(Intent i, Context context) {
        try {
            ResolveInfo topMatch = context.getPackageManager().resolveService(i, 0);
            i.setComponent(new ComponentName(topMatch.serviceInfo.packageName, topMatch.serviceInfo.name));
        } catch (Exception e) {
            ErrorLog.logError("Failed to resolve intent.", e);
        }
    }
    
    private void TryWait(int timeout) {
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException ex) {
            
        }
    }
    
    public IntentServiceProxy(Context ctx) {
        context = ctx;
    }
    
    public void ReportStatus(String appName, String portNumber) {
        Call(context, ACTION_REPORT_STATUS, appName, portNumber);
    }

    PortRequestResponseReceiver responseReceiver;

    public int RequestPort(String appName) {        
        // Registering the receiver before Call means a reply that arrives quickly is not lost.
        IntentFilter receiverFilter = new IntentFilter(RESPONSE_ACTION);
        receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
        responseReceiver = new PortRequestResponseReceiver(this);
        context.registerReceiver(responseReceiver, receiverFilter);
        
        int response;
        try {
            long startTime = System.currentTimeMillis();
            Call(context, ACTION_GET_ASSIGNED_PORT, appName, null);
            
            // -1 serves both as the not-yet-answered marker and as NO_PORT, so a timeout returns
            // NO_PORT; with no reply, the loop ends after at most about 400 waits of 25 ms.
            while (responseReceiver.receivedPort == -1 && System.currentTimeMillis() - startTime < RESPONSE_TIMEOUT_MILLIS) {
                TryWait(25);
            }
            
            response = responseReceiver.receivedPort;
        } finally {
            // Runs even if Call throws, so the receiver never stays registered after RequestPort
            // returns.
            context.unregisterReceiver(responseReceiver);
        }
        
        return response;
    }

    /**
     * Takes the port from the device service's reply broadcast; stays -1 until one arrives.
     */
    static class PortRequestResponseReceiver extends BroadcastReceiver {

        final IntentServiceProxy proxy;
        /**
         * Volatile because onReceive writes it on the receiving thread while RequestPort polls it
         * from the caller's thread.
         */
        volatile int receivedPort = -1;

        PortRequestResponseReceiver(IntentServiceProxy proxy) {
            this.proxy = proxy;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Accepts the extra as an Integer, or as any value whose trimmed text parses as an
            // int, e.g. the string "8080 " gives 8080; a missing extra leaves the port at -1.
            Object response = intent.getExtras() == null ? null : intent.getExtras().get(IntentServiceProxy.EXTRA_RESPONSE);
            if (response instanceof Integer)
                receivedPort = (Integer) response;
            else if (response != null)
                receivedPort = Integer.parseInt(response.toString().trim());
        }
    }
}
