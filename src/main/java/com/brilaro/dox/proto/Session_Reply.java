package com.brilaro.dox.proto;

import com.brilaro.dox.exceptions.DoxError;
import com.brilaro.dox.exceptions.DoxException;
import com.brilaro.dox.exceptions.HTTPError;
import com.brilaro.dox.exceptions.InvalidArgument;
import com.brilaro.dox.exceptions.InvalidOperation;

import java.io.IOException;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The Reply for a session Request
 */
public class Session_Reply extends Reply {

	private UUID m_ApiKey = null;
	private String m_SessionId = null;
	private String m_ClientDescription = null;
	private long m_Expires = -1;
	
	public Session_Reply(Session_Request req) throws InvalidArgument {
		super(req);
	}
	

	/**
	 * Read and parse the answer for us. 
	 * @throws InvalidOperation if there is no connection
	 * @throws DoxError if the JSON parsing fails
	 * @throws HTTPError on I/O errors
	 */
	@Override
	public boolean recv() throws DoxException {
		// The null check runs before super.recv(), so a reply without a connection throws
		// InvalidOperation before anything is read.
		HttpsURLConnection conn = getConnection();
		if (conn == null)
			throw new InvalidOperation();
		try {
			super.recv(); // Here we obtain the connection
			// A non-OK status returns false without reading the body and without throwing.
			if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK) {
				getRequest().closeConnection();
			
				return false;
			}
			
			JSONTokener tok = jsonizeInput();
			return fromJSON(new JSONObject(tok));
		}
		catch (JSONException e) {
			throw new DoxError("JSon parse failed");
		}
		catch (IOException slState) {
			throw new HTTPError();
		}
		finally {
			// Runs on every path, so the connection is closed after success, a non-OK status or a
			// parse error.
			getRequest().closeConnection();
		}
	}
		
	
	/**
	 * Fields are assigned one by one, so a failure partway can leave earlier fields set while this
	 * returns false; isValid checks all four again.
	 */
	boolean fromJSON(JSONObject json) {
		if (json == null)
			return false;
		
		try {
			JSONObject client = json.getJSONObject("client");
			JSONObject session = json.getJSONObject("session");
			if (client == null || session==null)
				return false;
			// A malformed key makes UUID.fromString throw IllegalArgumentException, which the
			// catch below turns into false.
			m_ApiKey = UUID.fromString(client.getString("apiKey"));
			m_ClientDescription = client.getString("description");
			m_SessionId = session.getString("doxId");
			m_Expires = session.getLong("validUntil");
			
			// An expiry of zero or less counts as unset, matching the -1 default.
			if (m_ClientDescription == null || m_SessionId == null || m_Expires <= 0)
				return false;
			return true;
		}
		catch(Exception e) {
			// any missing or malformed field makes the reply unusable
		}
		return false;
	}
	
	/**
	 * Return true, iff the reply data is valid
	 */
	@Override
	public boolean isValid() {
		if (m_ApiKey == null || m_ClientDescription == null || m_SessionId == null || m_Expires <= 0)
			return false;
		return true;
	}

	
	/**
	 * Setters 
	 */
	public void setApiKey(UUID key) {
		m_ApiKey = key;
	}
	
	public void setClientDescription(String desc) {
		m_ClientDescription = desc;
	}
	
	public void setSessionId(String sessid) {
		m_SessionId = sessid;
	}
	
	public void setExpires(long valid_until) {
		m_Expires = valid_until;
	}
	
	
	/**
	 * Getters
	 */
	public UUID getApiAccessKey() {
		return m_ApiKey;
	}
	
	public String getClientDescription() {
		return m_ClientDescription;
	}
	
	public String getSessionId() {
		return m_SessionId;
	}
	
	public long getExpires() {
		return m_Expires;
	}

}
