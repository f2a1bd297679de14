/*
 * Maps package names to local port numbers that are unique within the process and free to bind on
 * both TCP and UDP. Assignments live in a static map for the life of the process and are never
 * removed, so a package keeps its port across scans.
 */
package com.garsavio.device;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.HashMap;

public class PortAssignment
{
    public static int basePort = 30500;
    
    // each instrumented app is assigned a port based on the package name.
    private final static int portStep = 1001;
    private final static int maxPort = 49000;
    private final static HashMap assignedPorts = new HashMap();
    
    /**
     * Assigns a port to the specified package name.
     */
    public static int assignPort(String packageName) throws Exception
    {
        // already assigned, return it directly
        if (assignedPorts.containsKey(packageName))
            return (Integer)assignedPorts.get(packageName);
        
        // The low 13 bits of the hash give 0 to 8191, so the first candidate lies between 30501
        // and 38692. A masked hash of 100 gives 30601, then 31602 and 32603 while each is taken or
        // busy. The search stops once a candidate reaches 49000, which throws.
        int port = basePort + 1 + (packageName.hashCode() & 0x1FFF);
        
        do
        {
            // port is already in use, check the next one
            if(assignedPorts.containsValue(port) || !isPortFree(port))
            {
                port += portStep;
                System.out.println("PortAssignment: " + (port - portStep) + " not available. Trying " + port);
                continue;
            }
            
            assignedPorts.put(packageName, port);
            return port;
        }
        while(port < maxPort);
        
        throw new Exception("No port available.");
    }
    
    public static int getAssignedCount()
    {
        return assignedPorts.size();
    }
    
    public static HashMap getAssignedPorts()
    {
        return assignedPorts;
    }
    
    /**
     * True only if both a server socket and a datagram socket can bind the port; both are closed
     * before returning.
     */
    private static boolean isPortFree(int port) 
    {
        ServerSocket ss = null;
        DatagramSocket ds = null;
        try 
        {
            ss = new ServerSocket(port);
            ss.setReuseAddress(true);
            ds = new DatagramSocket(port);
            ds.setReuseAddress(true);
            return true;
        } 
        catch (IOException e) 
        {
        } 
        finally 
        {
            if (ds != null) 
            {
                ds.close();
            }

            if (ss != null) 
            {
                try 
                {
                    ss.close();
                } 
                catch (IOException e) 
                {
                }
            }
        }

        return false;
    }
}
