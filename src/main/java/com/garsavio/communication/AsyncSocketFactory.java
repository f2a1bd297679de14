package com.garsavio.communication;

import com.garsavio.util.ErrorLog;

import java.net.InetAddress;
import java.net.Socket;

/**
 * The AsyncSocketFactory can be used to create a Socket instance asynchronously.
 * The CreateSocket method provides a medium for making a blocking call.  
 *
 */
public class AsyncSocketFactory{
	volatile Socket socket = null;
	volatile Exception error = null;
	
	/**
	 * Simple class for the socket creation task used by the worker thread in the factory.
	 */
	private class CreateSocketTask implements Runnable {
		InetAddress address;
		int port;
		volatile boolean abandoned = false;

		protected CreateSocketTask(InetAddress address, int port){
			this.address = address;
			this.port = port;
		}

		@Override
		public void run() {
			try {
				Socket s = new Socket(address, port);
				synchronized(this){
					if(abandoned)
						s.close();
					else
						socket = s;
				}
			} catch (Exception e) {
				if(!abandoned)
					error = e;
			}
		}
	}
	
	/**
	 * Interruption is ignored; the time check in CreateSocket still ends the wait.
	 */
	private void TrySleep(int timeout){
    	try {
			Thread.sleep(timeout);
		} catch (InterruptedException e) {
			// Ignore interruption exceptions here
		}		
	}
	
	/**
	 * Create a socket with the given params provided in a certain amount of time
	 * 
	 * @param address The address to connect to
	 * @param port The port to connect to
	 * @param timeout Timespan in ms to wait for socket creation
	 * @return Async Socket if created in the given time 
	 * @throws Exception Throws an exception if creation failed or timed out. 
	 */
	public Socket CreateSocket(InetAddress address, int port, int timeout) throws Exception{
		// Both fields are reset so that the outcome of an earlier call does not end this wait.
		socket = null;
		error = null;

		// Create runnable for socket creation
		CreateSocketTask run = new CreateSocketTask(address, port);
		
		// Fire up a thread to run socket creation
		Thread worker = new Thread(run);
		worker.isDaemon(); // TODO: check if this creates a deamon thread, no effect at the moment!
		worker.start();
		
		long tStart = System.currentTimeMillis();
		long tAct = tStart;
		
		// Polls every 5 ms until the worker stores a socket or an error, or the timeout passes. A
		// timeout of 0 or less skips the wait entirely.
		while(!isCreated() && !hasError() && (tAct - tStart) < timeout){
			TrySleep(5);
			tAct = System.currentTimeMillis();
		}
		
		// The error is checked before the timeout, so a failure found in the last poll is reported
		// as a failure.
		if(hasError())
			throw new Exception("Socket creation failed.", error);

		long timedOutIn = tAct - tStart;
		
		// On timeout the worker thread is not stopped and may still connect afterwards; such a late socket is closed.
		if(timedOutIn >= timeout){
			synchronized(run){
				if(!isCreated()){
					run.abandoned = true;
					throw new Exception("Socket creation timed out (" + timedOutIn + "ms)");
				}
			}
		}
		
		ErrorLog.log("Socket created.", 1);
		return socket;		
	}
	
	public boolean hasError(){
		return error != null;
	}
	
	public boolean isCreated(){
		return socket != null;
	}
}
