package com.garsavio.device;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Every five seconds sends an HTTP GET and discards the response. The loop ends once Stop clears
 * running.
 */
public  class KeepAliveTask implements Runnable{

	final KeepAliveService owner;
	final int intervalMillis;
	volatile boolean running;
	protected KeepAliveTask(KeepAliveService parent){
		owner = parent;
		intervalMillis = 5000;
		running = true;
	}

	public void Stop(){
		running = false;
	}

	@Override
	public void run(){
		// running is checked only between rounds, so Stop takes effect after the current sleep and
		// request finish.
		while(running){
		
			try {
			    Thread.sleep(5000);

			    // A new client is created for every round.
			    HttpClient httpclient = new DefaultHttpClient();  

			    try {
			    HttpGet httpget = new HttpGet();   
			    httpget.setURI(new URI("http://12345678910"));
			    httpclient.execute(httpget); 
			    } finally {
			        httpclient.getConnectionManager().shutdown();
			    }
			} catch (URISyntaxException ex) {
			    Logger.getLogger(KeepAliveService.class.getName()).log(Level.SEVERE, null, ex);
			}
			catch (IOException e1) {  }
			 catch (InterruptedException ex) {
			    Logger.getLogger(KeepAliveService.class.getName()).log(Level.SEVERE, null, ex);
			}
		}

	}



}
