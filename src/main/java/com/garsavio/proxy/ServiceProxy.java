package com.garsavio.proxy;

import com.garsavio.rpc.RpcMethodCall;
import com.garsavio.rpc.RpcMethodResponse;
import com.garsavio.communication.AsyncSocketFactory;
import com.garsavio.communication.TCPSocket;
import com.garsavio.util.ErrorLog;

import java.net.InetAddress;
import java.net.Socket;

/**
 * Base for proxies that exchange RPC messages over one socket, opened in the constructor. Each
 * call runs its send and receive on daemon threads and bounds the wait by polling.
 */
public class ServiceProxy {
    
    Socket socket = null;
    
    protected ServiceProxy(InetAddress targetAddress, int targetPort)
            throws Exception {
        AsyncSocketFactory factory = new AsyncSocketFactory();
        socket = factory.CreateSocket(targetAddress, targetPort, 1000);
    }
    
    private void TryWait(int timeout) {
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException ex) {
            
        }
    }

    protected void CallOneWay(RpcMethodCall call) {
        String logMsg;
        long startTime = System.currentTimeMillis();

        ServiceProxy$SendCallTask sendCallTask = null;
        try {
            sendCallTask = new ServiceProxy$SendCallTask(this, new TCPSocket(socket), call);
            Thread newThread = new Thread(sendCallTask);
            newThread.setDaemon(true);
            newThread.start();

            // A one-way call waits at most 1 s for the write to finish and reads no reply.
            while (!sendCallTask.isDone() && System.currentTimeMillis() - startTime < 1000) {
                TryWait(10);
            }
            
            if (!sendCallTask.isDone())
                throw new Exception ("Call hit timeout.");
                
        } catch (Exception e) {
            logMsg = "Proxy:CallOneWay(" + call.methodName + ") failed";
            ErrorLog.logError(logMsg, e);
        } finally {
            sendCallTask.Close();
            logMsg = "Proxy:CallOneWay(" + call.methodName + ") ["
                    + (System.currentTimeMillis() - startTime) + "ms]";
            ErrorLog.logInfo(logMsg, ErrorLog.LOG_LEVEL_0);
        }
    }

    protected RpcMethodResponse CallSynch(RpcMethodCall call,
            int timeoutMillis) {
        
        String logMsg;
        long startTime = System.currentTimeMillis();
        RpcMethodResponse methodResponse = null;
        ServiceProxy$SendCallTask sendCallTask = null;
        ServiceProxy$ReceiveTask recieveTask = null;

        try {
            // Both tasks share one TCPSocket wrapper around the same socket.
            TCPSocket sock = new TCPSocket(socket);
            // The receiver starts first, and the 1 ms pause gives it a head start before the
            // request goes out.
            recieveTask = new ServiceProxy$ReceiveTask(this, sock);
            Thread recieveThread = new Thread(recieveTask);
            recieveThread.setDaemon(true);
            recieveThread.start();

            TryWait(1);
            sendCallTask = new ServiceProxy$SendCallTask(this, sock, call);
            Thread sendCallThread = new Thread(sendCallTask);
            sendCallThread.setDaemon(true);
            sendCallThread.start();

            // Polls every 25 ms until a response message arrives or timeoutMillis elapses.
            while (System.currentTimeMillis() - startTime < timeoutMillis && !recieveTask.isDone()) {                
                TryWait(25);
            }
            
            if (recieveTask.isDone()) {
                methodResponse = recieveTask.GetResponce();
            } else {
                logMsg = "Proxy:Call(" + call.methodName + "): No responce from service";
                ErrorLog.printError(logMsg);
                // On timeout the receive thread is interrupted. Its reader is also closed in the
                // finally block below.
                recieveThread.interrupt();
            }
        } catch (Exception e) {
            logMsg = "Proxy:Call(" + call.methodName + ") Unexpected error.";
            ErrorLog.logError(logMsg, e);
        } finally {
            sendCallTask.Close();
            recieveTask.Close();
            logMsg = "Proxy:Call(" + call.methodName + ") ["
                    + (System.currentTimeMillis() - startTime) + "ms]";
            ErrorLog.logInfo(logMsg, ErrorLog.LOG_LEVEL_0);
            // Returning here also ends any other throwable with a null result
            return methodResponse;
        }
    }

    /**
     * The field is cleared even if close fails, so a second close does nothing.
     */
    public void close() {
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (Exception ex) {
            ErrorLog.logException(ex);
            socket = null;
        }
    }
}
