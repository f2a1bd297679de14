/*
 * Runs one discovery thread per process that listens on a UDP port and answers with
 * DeviceInfoMethod. start creates it only when none exists, so repeat calls and their ports are
 * ignored. stopService stops and forgets it so start can create a new one.
 */
package com.garsavio.discovery;

import android.content.Context;

import com.garsavio.core.ClientSocket;
import com.garsavio.communication.MessageDispatchThread;
import com.garsavio.communication.UDPSocket;
import com.garsavio.util.ErrorLog;

import java.util.UUID;

public class DiscoveryService extends MessageDispatchThread
{
	private static DiscoveryService service;
	public static String platform = "Android";

    protected DiscoveryService(ClientSocket socket, UUID id)
    {
        super("DiscoveryServiceThread", socket, id);
        RegisterMethod(new DeviceInfoMethod(appContext));
    }
    
    private static int port;
    private static Context appContext;
    public static void start(Context context, int port)
    {
    	try
		{		
    		if (service == null)
	    	{
    			// Must be set before the constructor runs, because the constructor passes it to
    			// DeviceInfoMethod.
    			appContext = context;
	    		DiscoveryService.port = port;
	    		// If creating the socket throws, the error is logged and service stays null, so a
	    		// later start can retry.
	    		UDPSocket socket = new UDPSocket(null, DiscoveryService.port);
	    		
	    		service = new DiscoveryService(socket, UUID.randomUUID());
				service.start();
				ErrorLog.log("Discovery Service started. (" + port + ")", 1);
			}
	    }
	    catch(Exception e)
	    {
	    	ErrorLog.logException(e);
	    }
    }
    
    public static void stopService()
    {
        service.Stop();
        service = null;
        ErrorLog.log("Discovery Service stopped.", 1);
    }
    
    public static boolean isRunning2()
    {
        return service != null;
    }
}
