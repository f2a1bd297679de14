/*
 * Accepts connections on the given port on its own thread, creating the ServerSocket on the first
 * pass and passing each accepted socket to OnAccept. StopAsync clears listening and closes the
 * server socket, which makes a blocked accept throw; run then exits without calling
 * OnHandleUnexpectedShutdown. An IOException while listening is still set ends the loop and calls
 * that handler once.
 */
package com.garsavio.communication;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class ListenThread implements Runnable {
	int port;
	Thread listenerThread;
	boolean closeAfterAccept = false;	

	public void SetCloseAfterFirstAccept(){
		closeAfterAccept = true;
	}

	public ListenThread(int port) {
		this.port = port;
		listenerThread = new Thread(this, "ListenThread");
	}

	public abstract void OnAccept(Socket socket);
	public abstract void OnCloseWorker();

	public void StartAsync(){
		listenerThread.start();
	}

	public void StopAsync(){
		try{
			listening = false;
			OnCloseWorker();
			serverSocket.close();
		}catch(Exception e){
			serverSocket = null;
		}
	}

	ServerSocket serverSocket;
	boolean listening = true;
	public abstract void OnHandleUnexpectedShutdown();

	public boolean isRunning(){
		return listening;	
	}

	public void run() {
		serverSocket = null;

		try{
			while(listening){	
				// Use existing socket
				if(serverSocket == null)
					serverSocket = new ServerSocket(port);

				Socket s = serverSocket.accept();

				// Invoke socket acception handler
				OnAccept(s);
				// StopAsync runs here on the listener thread, so OnCloseWorker is called from it
				// too.
				if (closeAfterAccept){
					StopAsync();
				}
			}
		} catch(IOException io) {
			// We got a broken socket?
			try {
				if (serverSocket != null)
					serverSocket.close();
			} catch (IOException e) {
				// Ignore -> we are shutting down
				if(!listening)
					return;
			}finally{
				if(listening){
					listening = false;
					OnHandleUnexpectedShutdown();
				}
			}
		}
	}
}
