package com.garsavio.proxy;

import com.garsavio.core.ClientSocket;
import com.garsavio.rpc.RpcMethodCall;
import com.garsavio.util.ErrorLog;

import java.io.PrintWriter;

/**
 * Writes one serialized call, terminated by a line separator, on its own thread.
 */
class ServiceProxy$SendCallTask implements Runnable {

    final ServiceProxy proxy;
    ClientSocket socket;
    RpcMethodCall request;
    PrintWriter writer;
    volatile boolean done;

    public boolean isDone() {
        return this.done;
    }

    public ServiceProxy$SendCallTask(ServiceProxy proxy, ClientSocket socket,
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
            // done is set even when writing fails, so waiters stop in both cases. isDone does not
            // report which one happened.
            this.done = true;
        }
    }

    public void Close() {
        if (this.writer != null) {
            this.writer.close();
        }
    }
}
