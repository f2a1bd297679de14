/*
 * Serves one client connection: run reads RPC messages, passes each to a MessageDispatcher that
 * holds SynMethod plus any handlers from RegisterMethod, and writes back any non-null reply. The
 * loop ends when a null read comes with a corrupted reader, or on any exception, which calls Stop
 * to close the connection. The close listener is called once run finishes, even if the writer or
 * reader could not be created.
 */
package com.garsavio.communication;

import com.garsavio.core.ClientSocket;
import com.garsavio.core.DispatcherCloseListener;
import com.garsavio.core.RpcMethod;
import com.garsavio.rpc.RpcMessage;
import com.garsavio.util.ErrorLog;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.UUID;

public class MessageDispatchThread 
	extends Thread
{
  protected DispatcherCloseListener closedListener = null;
  private ClientSocket connection = null;
  private boolean running = true;

  private MessageReader reader = null;
  private MessageDispatcher dispatcher = null;
  private UUID identifier;
  /**
   * Static, so dispatch runs one request at a time across every instance of this class, not just
   * within one connection.
   */
  private static final Object dispatchLock = new Object();

  protected PrintWriter CreatePrintWriter(ClientSocket socket) throws IOException
  {
    // Autoflush here only covers println, so SendInCuncks flushes each chunk itself.
    return new PrintWriter(socket.getOutputStream(), true);
  }

  protected MessageReader CreateMessageReader(ClientSocket socket) throws IOException {
    return new MessageReader(this.connection.getInputStream());
  }

  public void RegisterMethod(RpcMethod handler) {
    this.dispatcher.RegisterRpcMethod(handler);
  }

  public void Stop()
  {
    this.running = false;
    try {
      this.connection.close();
    }
    catch (Exception e)
    {
      this.reader = null;
      this.connection = null;
    }
  }

  public UUID getIdentifier()
  {
    return this.identifier;
  }

  public boolean isRunning() {
    return this.running;
  }

  public void setOnClosedListener(DispatcherCloseListener listener) {
    this.closedListener = listener;
  }

  /**
   * Writes message in pieces of chunkSize characters, all under NetworkBufferLock.LOCK so event
   * writes holding that lock cannot interleave; e.g. 2500 characters at 1024 go out as 1024, 1024
   * and 452, and an empty string writes nothing.
   */
  private void SendInCuncks(PrintWriter writer, String message, int chunkSize)
  {
    synchronized (NetworkBufferLock.LOCK)
    {
      int l = message.length();
      for (int i = 0; i < l; i += chunkSize) {
        int e = Math.min(i + chunkSize, l);
        writer.write(message, i, e - i);
        writer.flush();
      }
    }
  }

  public MessageDispatchThread(String name, ClientSocket socket, UUID identifier) {
    super(name);
    this.connection = socket;
    this.dispatcher = new MessageDispatcher();
    this.identifier = identifier;

    RegisterMethod(new SynMethod());
  }
  public void run() {
    try {
      PrintWriter writer = CreatePrintWriter(this.connection);
      this.reader = CreateMessageReader(this.connection);

      while (this.running) {
        try {
          RpcMessage request = this.reader.ReadIncomingMessage();

          if (request != null) {
            String executionResult = null;

            long tExecutionTime = System.currentTimeMillis();
            synchronized (dispatchLock) {
              executionResult = this.dispatcher.Dispatch(request);
            }
            if (executionResult != null) {
              SendInCuncks(writer, executionResult, 1024);
            }

            // The measured time covers both dispatch and sending the reply.
            tExecutionTime = System.currentTimeMillis() - tExecutionTime;
            ErrorLog.log("Exection of " + request.toString() + " took " + tExecutionTime + "ms", 0);
          }
          else if (this.reader.isCorrupted()) {
            this.running = false;
          }
        }
        catch (Exception e) {
          ErrorLog.log("MessageDispatchThread shutdown.", 1);
          Stop();
        }
      }
    }
    catch (Exception e)
    {
      ErrorLog.logException("Shutdown of MessageDispatchThread.run() failed.", e);
      this.running = false;
    } finally {
      if (this.closedListener != null)
        this.closedListener.OnDispatcherClose();
    }
  }
}
