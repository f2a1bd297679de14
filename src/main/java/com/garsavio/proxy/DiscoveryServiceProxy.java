package com.garsavio.proxy;

import com.garsavio.rpc.RpcMethodCall;
import com.garsavio.rpc.RpcMethodResponse;

import java.net.InetAddress;

public class DiscoveryServiceProxy extends ServiceProxy {

    public final static int NO_PORT = -1;
    private final Object lock = new Object();
    private static int RESPONSE_TIMEOUT_MILLIS = 10000;
 
    public DiscoveryServiceProxy() throws Exception {
        super(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}),
                31000);
    }

    public void ReportStatus(String appName, String portNumber) {
        synchronized (lock) {
            RpcMethodCall ReportApplicationStatus =
                    new RpcMethodCall("ApplicationStatus");
            ReportApplicationStatus.params.add(appName);
            ReportApplicationStatus.params.add(portNumber);
            
            super.CallSynch(ReportApplicationStatus, RESPONSE_TIMEOUT_MILLIS);
        }
    }

    /**
     * Returns NO_PORT when CallSynch gives null after a timeout or error; otherwise it returns the
     * first response parameter, which it expects to be an Integer.
     */
    public int RequestPort(String appName) {
        synchronized (lock) {
            RpcMethodCall GetAssignedPort = new RpcMethodCall("PortRequest");            
            GetAssignedPort.params.add(appName);
            
            RpcMethodResponse getPortResponce = super.CallSynch(GetAssignedPort,
                        RESPONSE_TIMEOUT_MILLIS);
            
            if (getPortResponce == null)
                return NO_PORT;
            
            return (Integer) getPortResponce.params.get(0);
        }
    }
}
