package com.brilaro.dox.proto;

import com.brilaro.dox.exceptions.DoxException;
import com.brilaro.dox.exceptions.HTTPError;
import com.brilaro.dox.exceptions.InvalidArgument;
import com.brilaro.dox.implementation.ProtocolVersion;

import java.io.IOException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class System_Reply extends Reply {

	
	long date = -1;
	ProtocolVersion version = null;
	
	public System_Reply(System_Request req) throws InvalidArgument {
		super(req);
	}

	/**
	 * @return (server-side) protocol version
	 */
	public ProtocolVersion getVersion() {
		return version;
	}
	
	/**
	 * @return server date
	 */
	public long getDate() {
		return date;
	}

	/**
	 *  Returns true, iff the response contains at least a date stamp and a version code
	 */
	@Override
	public boolean isValid() {
		// A date of 0 passes fromJSON but fails here.
		return (date>0) && (version != null) && version.isValid();
	}
	
	boolean fromJSON(JSONObject obj) {
		if (obj==null)
			return false;
		// A missing date becomes -1 and rejects the reply.
		long date = obj.optLong("date", -1);
		String protocol = obj.optString("protocol", ""); 
		if (date < 0)
			return false;
		ProtocolVersion pv = new ProtocolVersion();
		if (pv == null || !pv.setFromString(protocol))
			return false;
		// Both fields are only assigned after both checks passed, so a rejected reply keeps the
		// previous values.
		this.date = date;
		this.version = pv;
		return true;
	}

	/**
	 * Read and parse the answer for us. 
	 * @throws HTTPError on I/O or JSON errors
	 */
	@Override
	public boolean recv() throws DoxException {
		try {
			super.recv(); // Here we obtain the connection
			// Each exit path below closes the connection itself, as there is no finally block.
			if (getConnection().getResponseCode() != HttpsURLConnection.HTTP_OK) {
				getRequest().closeConnection();
				return false;
			}
			JSONObject json = new JSONObject(jsonizeInput()); 
			boolean res = fromJSON(json);
			getRequest().closeConnection();
			return res;
		}
		catch (JSONException e) {
			getRequest().closeConnection();
			throw new HTTPError();
		} catch (IOException slState) {
			getRequest().closeConnection();
			throw new HTTPError();
		}
	}
}
