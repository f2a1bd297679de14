/*
 * Sends RPC calls over one socket opened at construction and, for synchronous calls, waits for a
 * reply. Each call wraps that socket in a TCPSocket and runs the blocking write, and for CallSynch
 * also the blocking read, on daemon threads. The caller meanwhile polls a volatile flag with short
 * sleeps until the work is done or a deadline passes. Failures and timeouts are logged rather than
 * thrown, so CallSynch reports them only as a null result.
 */
package com.garsavio.proxy;

import com.garsavio.core.ClientSocket;
import com.garsavio.rpc.RpcMessage;
import com.garsavio.rpc.RpcMethodCall;
import com.garsavio.rpc.RpcMethodResponse;
import com.garsavio.communication.AsyncSocketFactory;
import com.garsavio.communication.MessageReader;
import com.garsavio.communication.TCPSocket;
import com.garsavio.util.ErrorLog;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

public class ServiceProxy {
    
    Socket socket = null;
    
    protected ServiceProxy(InetAddress targetAddress, int targetPort)
            throws Exception {
        AsyncSocketFactory factory = new AsyncSocketFactory();
        // Any exception from the factory propagates out of the constructor.
        socket = factory.CreateSocket(targetAddress, targetPort, 1000);
    }
    
    private void TryWait(int timeout) {
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException ex) {
            
        }
    }

    /**
     * Waits at most about 1000 ms, in 10 ms steps, for the send thread to write and flush; on
     * timeout it logs the error and returns while the daemon thread may still be writing.
     */
    protected void CallOneWay(RpcMethodCall call) {
        String logMsg;
        long startTime = System.currentTimeMillis();

        SendCallTask sendCallTask = null;
        try {
            sendCallTask = new SendCallTask(this, new TCPSocket(socket), call);
            Thread newThread = new Thread(sendCallTask);
            newThread.setDaemon(true);
            newThread.start();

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
        SendCallTask sendCallTask = null;
        ReceiveTask recieveTask = null;

        try {
            TCPSocket sock = new TCPSocket(socket);
            recieveTask = new ReceiveTask(this, sock);
            Thread recieveThread = new Thread(recieveTask);
            recieveThread.setDaemon(true);
            recieveThread.start();

            // Starts the receive thread first and pauses 1 ms so it is already reading when the
            // call is written, since the reply comes back on the same socket.
            TryWait(1);
            sendCallTask = new SendCallTask(this, sock, call);
            Thread sendCallThread = new Thread(sendCallTask);
            sendCallThread.setDaemon(true);
            sendCallThread.start();

            // Polls every 25 ms; e.g. with timeoutMillis 10000 and a reply after 130 ms, the loop
            // ends on the first check after the reply, around 150 ms.
            while (System.currentTimeMillis() - startTime < timeoutMillis && !recieveTask.isDone()) {                
                TryWait(25);
            }
            
            // isDone is true only once a method response has been read, so any other message type
            // is treated like no reply and ends in the timeout branch.
            if (recieveTask.isDone()) {
                methodResponse = recieveTask.GetResponce();
            } else {
                logMsg = "Proxy:Call(" + call.methodName + "): No responce from service";
                ErrorLog.printError(logMsg);
                recieveThread.interrupt();
            }
        } catch (Exception e) {
            logMsg = "Proxy:Call(" + call.methodName + ") Unexpected error.";
            ErrorLog.logError(logMsg, e);
        } finally {
            sendCallTask.Close();
            // The reader is closed only when no response arrived; after a successful read it is
            // left open.
            if (!recieveTask.isDone())
                recieveTask.Close();
            logMsg = "Proxy:Call(" + call.methodName + ") ["
                    + (System.currentTimeMillis() - startTime) + "ms]";
            ErrorLog.logInfo(logMsg, ErrorLog.LOG_LEVEL_0);
            // Returning here also ends any other throwable with a null result
            return methodResponse;
        }
    }

    /**
     * Nulls the field even when close throws, so a second call does nothing.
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

    /**
     * Writes one serialized call as a single line and sets done in finally, so waiters stop
     * polling whether the write succeeded or failed.
     */
    static class SendCallTask implements Runnable {

        final ServiceProxy proxy;
        ClientSocket socket;
        RpcMethodCall request;
        PrintWriter writer;
        volatile boolean done;

        public boolean isDone() {
            return this.done;
        }

        public SendCallTask(ServiceProxy proxy, ClientSocket socket,
                RpcMethodCall request) {
            super();
            this.proxy = proxy;
            this.done = false;
            this.writer = null;
            this.socket = socket;
            this.request = request;
        }

        public void run() {
            try {
                this.writer = new PrintWriter(socket.getOutputStream(), false);
                this.writer.println(this.request.serialize());
                this.writer.flush();
            } catch (Exception e) {
                ErrorLog.logException(e);
            } finally {
                this.done = true;
            }
        }

        public void Close() {
            // Flushes only: the writer wraps the proxy's one socket, which later calls still use.
            if (this.writer != null) {
                this.writer.flush();
            }
        }
    }

    /**
     * Reads exactly one incoming message into result; a read error is logged and leaves result
     * null, so the caller waits out its full timeout.
     */
    static class ReceiveTask implements Runnable {

        final ServiceProxy proxy;
        MessageReader reader;
        ClientSocket socket;
        volatile RpcMessage result;

        public com.garsavio.rpc.RpcMethodResponse GetResponce() {
            if (isDone()) {
                return (com.garsavio.rpc.RpcMethodResponse) result;
            }
            return null;
        }

        public boolean isDone() {
            // instanceof is already false for null, so this is true only for a non-null
            // RpcMethodResponse.
            return result != null && result instanceof com.garsavio.rpc.RpcMethodResponse;
        }

        public ReceiveTask(ServiceProxy proxy, ClientSocket socket) {
            super();
            this.proxy = proxy;
            this.reader = null;
            this.socket = socket;
        }

        public void run() {
            String logMsg;

            try {
                this.reader = new MessageReader(socket.getInputStream());
                result = this.reader.ReadIncomingMessage();
            } catch (IOException ex) {
                logMsg = "ServiceProxy:RecieveTask error.";
                ErrorLog.logError(logMsg, ex);
            }
        }

        public void Close() {
            if (this.reader != null) {
                this.reader.Close();
            }
        }
    }
}
