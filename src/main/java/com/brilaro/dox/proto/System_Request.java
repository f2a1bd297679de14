package com.brilaro.dox.proto;

import com.brilaro.dox.exceptions.HTTPError;
import com.brilaro.dox.exceptions.InvalidArgument;
import com.brilaro.dox.exceptions.InvalidOperation;
import com.brilaro.dox.implementation.DoxClient;

import java.io.IOException;
import java.net.ProtocolException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

public class System_Request extends Request {

	
	public System_Request(DoxClient client) throws InvalidArgument {
		super(client);
	}
	
	@Override
	public boolean isValid() {
		return super.isValid();
	}

	/**
	 * Initialize and open a connection and send a "get" method. Throws
	 * if the connection cannot be set up.
	 * @return true if we were successful. 
	 */
	@Override
	public boolean send() throws HTTPError, InvalidArgument, InvalidOperation {
		HttpsURLConnection conn = openConnection("system");
		try {
			// GET without a body, so output is switched off.
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.setDoOutput(false);
			// Request properties must be set before connect(); HttpURLConnection throws
			// IllegalStateException if they are changed after connecting.
			setDefaultConnectionProperties(conn);
			conn.connect();
			// True is only returned after connect() succeeded; every I/O failure becomes
			// HTTPError.
			return true;
		} catch (ProtocolException e) {
			e.printStackTrace();
			throw new HTTPError(e);
		} catch (SSLException e) {
			e.printStackTrace();
			throw new HTTPError(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new HTTPError(e);
		}		
	}
}
