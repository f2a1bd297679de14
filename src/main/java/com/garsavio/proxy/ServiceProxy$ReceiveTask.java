package com.garsavio.proxy;

import com.garsavio.core.ClientSocket;
import com.garsavio.rpc.RpcMessage;
import com.garsavio.communication.MessageReader;
import com.garsavio.util.ErrorLog;

import java.io.IOException;

/**
 * Reads a single message on its own thread. The task counts as done only once that message is an
 * RpcMethodResponse.
 */
class ServiceProxy$ReceiveTask implements Runnable {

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
        // Any other message type, or a read error, leaves this false, so the waiting caller runs
        // into its timeout.
        return result != null && result instanceof com.garsavio.rpc.RpcMethodResponse;
    }

    public ServiceProxy$ReceiveTask(ServiceProxy proxy, ClientSocket socket) {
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
        // reader stays null if run never got as far as creating it.
        if (this.reader != null) {
            this.reader.Close();
        }
    }
}
