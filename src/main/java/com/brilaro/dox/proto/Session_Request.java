package com.brilaro.dox.proto;

import com.brilaro.dox.exceptions.HTTPError;
import com.brilaro.dox.exceptions.InvalidArgument;
import com.brilaro.dox.exceptions.InvalidOperation;
import com.brilaro.dox.implementation.DoxClient;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Session request. 
 */
public class Session_Request extends Request {
	/**
	 * The defaults keep login and password non-null, so toJSON does not return null when the
	 * caller never sets credentials.
	 */
	private static final String DEFAULT_LOGIN = "dfm";  ///< used when no login is set, keeps the login non-null
	private static final String DEFAULT_PASSWORD = "<password>"; ///< used when no password is set, keeps the password non-null
	
	
	String login = null;
	String password = null;
	UUID apiAccessKey = null;
	String appName = null;
	String appVersion = null;
	String deviceName = null;
	String deviceId = null;
	int imageCount = 0;
	
	/**
	 * Create a session request base, which depends on the apiAccessKey used in the given client.
	 * @param client A non-null client
	 * @throws InvalidArgument
	 */
	public Session_Request(DoxClient client) throws InvalidArgument {
		super(client);
		login = DEFAULT_LOGIN;
		password = DEFAULT_PASSWORD;
		// Taken once at construction; a key the client gets later is only used after
		// setApiAccessKey.
		apiAccessKey = getClient().getApiAccessKey();
	}
	
	/**
	 * Check whether we have at least all mandatory data
	 */
	@Override
	public boolean isValid() {
		if (!super.isValid())
			return false;
		if (apiAccessKey == null || login == null || password == null)
			return false;
		return true;
	}
	
	/**
	 * Tries to send this request. 
	 * @throws InvalidOperation if no connection could be opened
	 * @throws HTTPError 
	 */
	@Override
	public boolean send() throws HTTPError, InvalidArgument,
	InvalidOperation {
		//initialize the connection
		HttpsURLConnection conn = openConnection("account/session");
		setPostingConnectionProperties(conn);
		
		if (conn == null)
			throw new InvalidOperation();
		conn.setDoInput(true);
		conn.setDoOutput(true);
		
		//write the json object
		try {
			conn.setRequestMethod("POST");
		} catch (ProtocolException e1) {
			throw new HTTPError();
		}
		// Without a JSON body nothing is sent and false is returned.
		JSONObject obj = toJSON();
		if (obj==null)
			return false;
		String jsonString = Commit_Request.toAsciiJson(obj.toString());
		// Fixed-length streaming sends the body unbuffered, so the number announced here must
		// match what sendString writes.
		conn.setRequestProperty("Content-Length", Integer.toString(jsonString.length()));
		conn.setFixedLengthStreamingMode(jsonString.length());
		
		// The result of sendString is returned as is; connect() still runs so I/O problems surface
		// as HTTPError.
		boolean res = sendString(jsonString);
		try {
			conn.connect();
		} catch (IOException e) {
			throw new HTTPError(e);
		}
		
		return res;
	}
	
	/**
	 * Convert this object to its json representation.
	 * @return A json representation of this object or null if it cannot be constructed
	 */
	protected JSONObject toJSON() {
		
		try {
			// Login and password only become null if set directly, but the API key can be null
			// from the client or setApiAccessKey.
			if (login == null || password == null || apiAccessKey == null) {
				return null;
			}
			
			JSONObject json = new JSONObject();
			json.put("login", login);
			json.put("password", password);
			json.put("apiAccessKey", apiAccessKey.toString());
		
			// Optional fields are left out when null, and their JSON keys differ from the field
			// names.
			if (appName != null) json.put("appname", appName);
			if (appVersion != null) json.put("appversion", appVersion);
			if (deviceName != null) json.put("devname", deviceName);
			if (deviceId != null) json.put("udid", deviceId);
			// Zero or negative counts are left out of the request.
			if (imageCount > 0) json.put("imageCount", imageCount);
		
			return json;
		} catch (JSONException e) {
			return null;
		}
	}
	
	/**
	 * null: define to DEFAULT_LOGIN
	 */
	public String getLogin() {
		return login;
	}

	/**
	 * null: define to DEFAULT_LOGIN
	 */
	public void setLogin(String login) {
		if (login != null)
			this.login = login;
		else
			this.login = DEFAULT_LOGIN;
	}

	/**
	 * null: define to DEFAULT_PASSWORD
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * null: define to DEFAULT_PASSWORD
	 */
	public void setPassword(String password) {
		if (password != null)
			this.password = password;
		else
			this.password = DEFAULT_PASSWORD;
	}

	/**
	 * already set when calling constructor
	 */
	public UUID getApiAccessKey() {
		return apiAccessKey;
	}

	/**
	 * the api access key must be valid to initiate a connection
	 * @param apiAccessKey the key to use
	 */
	public void setApiAccessKey(UUID apiAccessKey) {
		// Null is accepted here but makes isValid and toJSON fail.
		this.apiAccessKey = apiAccessKey; 
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public int getImageCount() {
		return imageCount;
	}

	public void setImageCount(int imageCount) {
		this.imageCount = imageCount;
	}
}
