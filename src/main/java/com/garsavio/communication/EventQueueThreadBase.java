/*
 * Sends each Message taken from a subclass-supplied queue to every registered connection, on this
 * thread. Connections are EventWriters keyed by UUID; registering and removing may run on other
 * threads, so they share the private lock with run, which sends over a copy of the writers taken
 * under it. Each write also holds NetworkBufferLock.LOCK, which MessageDispatchThread takes for
 * its replies. The loop ends when Stop clears running or GetQueue returns null.
 */
package com.garsavio.communication;

import com.garsavio.core.Event;
import com.garsavio.core.EventChannel;
import com.garsavio.core.Message;
import com.garsavio.core.MessageQueue;
import com.garsavio.util.ErrorLog;

import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class EventQueueThreadBase
	extends Thread
	implements EventChannel
{
  private volatile boolean running;
  /**
   * Raw map from UUID to EventWriter; changes happen under lock, while run and Sleep read its size
   * without it.
   */
  Map connections;
  private final Object lock;

  /**
   * A second registration with the same uuid replaces the earlier writer, which is not closed
   * here.
   */
  public final void RegisterNewConnection(Socket socket, UUID uuid){
		synchronized (lock){
			// If the writer cannot be created, nothing is stored under the uuid.
			EventWriter writer = CreateWriter(socket);
			if (writer != null)
				connections.put(uuid, writer);
		}
	}

  private EventWriter CreateWriter(Socket socket){
		try {
			return new EventWriter(socket);
		} catch (Exception e) {
			ErrorLog.logException("Could not create event writer. ", e);
			return null;
		}
	}

  public void Start()
  {
    start();
  }

  public void Stop() {
    running = false;
  }

  private void Sleep()
  {
    try {
        if (connections.isEmpty())
            Thread.sleep(1000L);
        else
            Thread.sleep(100L);
    } catch (InterruptedException e) {
        ErrorLog.logException(e);
    }
  }

  /**
   * Queried on every loop pass; returning null ends the thread.
   */
  protected abstract MessageQueue GetQueue();

  private void TrySendMessage(EventWriter writer, Event event)
  {
    try {
      synchronized (NetworkBufferLock.LOCK)
      {
        writer.WriteMessage((Message)event);
      }
    } catch (Exception e) {
      ErrorLog.logException("Connection lost. ", e);
    }
  }

  public void run()
  {
    try
    {
      while (running) {
        try {
          MessageQueue queue = GetQueue();
          if (queue == null) {
            running = false;
          } else {
            List events = queue.getEvents();
            // Events are only removed while a connection exists, so they wait in the queue when
            // there are none; a removed event that is not a Message is dropped.
            if ((events.size() > 0) && (connections.size() > 0)) {
              Event outgoingEvent = (Event)events.remove(0);
              if ((outgoingEvent instanceof Message)) {
                ArrayList<EventWriter> connectionCopy;
                synchronized (lock)
                {
                  connectionCopy = new ArrayList<EventWriter>(connections.values());
                }

                // A failed write is logged inside TrySendMessage and the writer stays registered,
                // so the remaining connections still get the event.
                for (EventWriter writer : connectionCopy) {
                  try {
                    EventWriterMonitor.Enter(writer);
                    TrySendMessage(writer, outgoingEvent);
                  } finally {
                    EventWriterMonitor.Exit(writer);
                  } 
                }
              }
            } else {
              Sleep();
            }
          }
        } catch (Exception e) {
          ErrorLog.logException(e);
        }
      }
    }
    catch (Exception e) {
      running = false;
    }
  }

  public final void RemoveRegisteredConnection(UUID uuid)
  {
    synchronized (lock) {
      ErrorLog.log("Remove queue connection " + uuid, 1);
      connections.remove(uuid);
    }
  }

  public EventQueueThreadBase(String name)
  {
    super(name);

    running = true;
    connections = new HashMap();
    lock = new Object();
  }
}
