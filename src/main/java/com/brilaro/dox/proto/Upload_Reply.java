package com.brilaro.dox.proto;

import com.brilaro.dox.exceptions.DoxException;
import com.brilaro.dox.exceptions.HTTPError;
import com.brilaro.dox.exceptions.InvalidArgument;

import java.io.IOException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The actual upload will be handled as soon as the upload connection is opened
 * (see Upload_Request) and the resource is streamed into it. Here, we are waiting
 * for the reply if this was successful, what the (server side) name of the resource is,
 * and how large it is on the server.
 */
public class Upload_Reply extends Reply {
	
	private String filename = null;
	private long filesize = 0;
	
	
	public Upload_Reply(Upload_Request req) throws InvalidArgument {
		super(req);
	}

	/**
	 * Both keys are required; a missing one makes getString or getLong throw JSONException, which
	 * recv reports as DoxException.
	 */
	private boolean fromJson(JSONObject json) throws JSONException {
		filename = json.getString("fileName");
		filesize = json.getLong("fileSize");
		return true;
	}
	
	/**
	 * Reads the server's answer; the connection is closed after parsing or on errors.
	 * @throws DoxException
	 */
	@Override
	public boolean recv() throws DoxException {
		try {
			super.recv();
			HttpsURLConnection conn = getConnection();
			//an HTTP error response makes getInputStream() throw an IOException
			conn.getInputStream();
			
			if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK) {
				getRequest().closeConnection();
				return false;
			}
					
			JSONTokener tok = jsonizeInput();
			if (tok == null) {
				getRequest().closeConnection();
				return false;
			}
			JSONObject json = new JSONObject(tok);
			if (json == null) {
				return false;
			}
			boolean ok = fromJson(json);
			// The connection is only closed after parsing, since the body is read from it.
			getRequest().closeConnection();
			return ok;
			
		} catch (IOException e) {
			getRequest().closeConnection();
			throw new HTTPError(e);
		} catch (JSONException e) {
			getRequest().closeConnection();
			throw new DoxException("Received a malformed json-object", e);
		}
	}

	@Override
	public boolean isValid() {
		// The request's file size stays -1 until it was sent, so this is false before an upload.
		Upload_Request req = (Upload_Request)getRequest();
		if (req==null)
			return false;
		
		//Filesizes must be congruent
		if (req.getFilesize() != filesize)
			return false;
		
		//Filenames must be congruent (BUT: THIS MAY FAIL!)
		if (!req.getFilename().equals(filename))
			return false;
		
		return true;
	}

	/**
	 * @return The filesize the server has received 
	 */
	public long getFilesize() {
		return filesize;
	}

	/**
	 * @return The filename the server has determined for us
	 */
	public String getFilename() {
		return filename;
	}

}
