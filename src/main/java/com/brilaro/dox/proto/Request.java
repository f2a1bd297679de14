/*
 * Base for dox protocol requests. It holds the client and at most one open HTTPS connection, whose
 * URL is built from the client's host, port and protocol version under /dox/<version>/api/. A
 * subclass's send calls openConnection with a target, sets its method and headers, then sends a
 * body or connects. The matching reply reads the same connection through getConnection and calls
 * closeConnection, after which a new connection can be opened.
 */
package com.brilaro.dox.proto;

import com.brilaro.dox.exceptions.HTTPError;
import com.brilaro.dox.exceptions.InvalidArgument;
import com.brilaro.dox.exceptions.InvalidOperation;
import com.brilaro.dox.implementation.DoxClient;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

abstract class Request
{
	private DoxClient m_Client;

	private HttpsURLConnection m_Connection;

	public DoxClient getClient()
	{
		return m_Client;
	}
	
	public boolean isValid()
	{
		return m_Client != null;
	}

	/**
	 * 
	 * @param client
	 * @throws InvalidArgument when client is null
	 */
	protected Request( final DoxClient client ) throws InvalidArgument
	{
		if( client == null ) throw new InvalidArgument();

		m_Client = client;
		m_Connection = null;
	}

	protected HttpsURLConnection openConnection( final String target ) throws InvalidArgument,
		InvalidOperation, HTTPError
	{
		// A second open without closeConnection in between is refused, so one request object never
		// holds two connections.
		if( m_Connection != null ) throw new InvalidOperation();
		m_Connection = _open( target );
		return m_Connection;
	}

	abstract public boolean send() throws HTTPError, InvalidArgument, InvalidOperation;

	/**
	 * May be called multiple times.
	 */
	public void closeConnection()
	{
		if( m_Connection != null )
		{
			m_Connection.disconnect();
			// Resetting to null makes repeated calls harmless and lets openConnection be used
			// again.
			m_Connection = null;
		}
	}

	protected HttpsURLConnection getConnection()
	{
		return m_Connection;
	}

	/**
	 * given default values related to read and connection timeout 
	 */
	private int mReadTimeout = 30000;
	/**
	 * The connect timeout starts equal to the read timeout, 30000 ms each.
	 */
	private int mConnectTimout = mReadTimeout;
	
	/**
	 * Sets a default connection property with all required fields specified according
	 * to the protocol.
	 * @param con
	 */
	protected void setDefaultConnectionProperties( final HttpsURLConnection con )
	{
		con.setReadTimeout( mReadTimeout );
		con.setConnectTimeout( mConnectTimout );
		con.setAllowUserInteraction( false );

		con.setRequestProperty( "Connection", "close" );
		con.setRequestProperty( "Accept", "*/*" );
		con.setRequestProperty( "Accept-Encoding", "identity" );
		con.setRequestProperty( "Accept-Charset", "*" );
		con.setRequestProperty( "Accept-Language", "*" );
		con.setRequestProperty( "User-Agent", "dfm_client" );
		// The X-DFM-Bird header is sent only when the client supplies a value.
		String bird = getClient().getDFMBird();
		if( bird != null )
		{
			con.setRequestProperty( "X-DFM-Bird", bird );
		}
		con.setUseCaches( false );
		con.setInstanceFollowRedirects( true );
	}

	protected void setPostingConnectionProperties( final HttpsURLConnection con ) throws HTTPError
	{
		con.setReadTimeout( mReadTimeout );
		con.setConnectTimeout( mConnectTimout );

		try
		{
			con.setRequestMethod( "POST" );
			con.setRequestProperty( "Content-Type", "application/json" );
		}
		catch( ProtocolException e )
		{
			throw new HTTPError();
		}
	}

	private String getDoxApiPrefix() throws InvalidOperation
	{
		// For a host protocol version that prints as 2.1, the path becomes /dox/2.1/api/.
		return "/dox/" + getClient().getHostProtocolVersion().toString() + "/api/";
	}

	private String getURLPrefix() throws InvalidOperation
	{
		try
		{
			URL url;
			url = new URL( "https", m_Client.getHostAddress().getHostAddress(),
				m_Client.getHostPort(), getDoxApiPrefix() );

			return url.toString();
		}
		catch( MalformedURLException ex )
		{
			throw new InvalidOperation();
		}
	}

	private HttpsURLConnection _open( final String target ) throws InvalidArgument, HTTPError,
		InvalidOperation
	{
		if( target == null ) throw new InvalidArgument();

		try
		{
			final URL url = new URL( getURLPrefix() + target );
			// openConnection only creates the connection object. No network traffic happens until
			// connect, getOutputStream or a response read.
			final HttpsURLConnection con = (HttpsURLConnection)url.openConnection();
			// The client's socket factory and hostname verifier replace the defaults for this
			// connection.
			con.setSSLSocketFactory( m_Client.getSSLSocketFactory() );
			con.setHostnameVerifier( m_Client.getHostnameVerifier() );
			setDefaultConnectionProperties( con );
			if( con == null ) throw new HTTPError();

			return con;
		}
		catch( MalformedURLException ex )
		{
			throw new InvalidArgument( "The url is malformed" );
		}
		catch( IOException ex )
		{
			throw new HTTPError( ex );
		}
	}

	boolean sendString( final String str ) throws InvalidOperation, HTTPError
	{
		final HttpsURLConnection con = getConnection();
		if( con == null ) throw new InvalidOperation();

		try
		{
			final OutputStream os = con.getOutputStream();
			if( os == null ) return false;

			// OutputStreamWriter uses the platform default charset. Commit_Request escapes
			// non-ASCII first so the written bytes match its fixed length.
			final OutputStreamWriter outWriter = new OutputStreamWriter( os );
			if( outWriter == null ) return false;
			{
				outWriter.write( str );
				// Closing the writer flushes it and closes the request body stream.
				outWriter.close();
			}
			return true;
		}
		catch( final IOException ex )
		{
			throw new HTTPError( ex );
		}
	}
}
