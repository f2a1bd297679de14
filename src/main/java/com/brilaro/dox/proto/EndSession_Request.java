package com.brilaro.dox.proto;

import com.brilaro.dox.exceptions.HTTPError;
import com.brilaro.dox.exceptions.InvalidArgument;
import com.brilaro.dox.exceptions.InvalidOperation;
import com.brilaro.dox.implementation.DoxClient;

import java.io.IOException;
import java.net.ProtocolException;

import javax.net.ssl.HttpsURLConnection;

public class EndSession_Request extends Request
{
	private final String m_SessionId;

	public EndSession_Request( final DoxClient client,
		final String sessionId ) throws InvalidArgument
	{
		super( client );
		// The session id is passed in rather than taken from the client, so a specific session is
		// ended.
		if( sessionId == null ) throw new InvalidArgument();
		m_SessionId = sessionId;
	}

	@Override
	public boolean send() throws HTTPError, InvalidArgument, InvalidOperation
	{
		final HttpsURLConnection con = openConnection( "account/session" );
		try
		{
			// No body is sent. The DELETE carries only the doxId header, and the reply
			// looks only at the status code, which the connection reads as input.
			con.setDoOutput( false );
			con.setDoInput( true );
			con.setRequestMethod( "DELETE" );
			con.setRequestProperty( "doxId", m_SessionId );

			// Sends the request. The status is read later by EndSession_Reply.
			con.connect();
		}
		catch( final ProtocolException ex )
		{
			throw new HTTPError( ex );
		}
		catch( final IOException ex )
		{
			throw new HTTPError( ex );
		}
		return true;
	}

	@Override
	public boolean isValid()
	{
		return super.isValid();
	}

}
