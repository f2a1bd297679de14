/*
 * Issues a GET for the products target. Reading the body is left to the reply, so send only opens,
 * configures and connects the connection.
 */
package com.brilaro.dox.proto;

import com.brilaro.dox.exceptions.HTTPError;
import com.brilaro.dox.exceptions.InvalidArgument;
import com.brilaro.dox.exceptions.InvalidOperation;
import com.brilaro.dox.implementation.DoxClient;

import java.io.IOException;

import javax.net.ssl.HttpsURLConnection;

public class Products_Request extends Request
{
	/**
	 * 
	 * @param client
	 * @throws InvalidArgument
	 *             when the client is null
	 */
	public Products_Request( final DoxClient client ) throws InvalidArgument
	{
		super( client );
	}

	@Override
	public boolean isValid()
	{
		return super.isValid();
	}

	@Override
	public boolean send() throws HTTPError, InvalidArgument, InvalidOperation
	{
		try
		{
			final HttpsURLConnection con = openConnection( "products" );
			if( con == null ) return false;
			con.setRequestMethod( "GET" );

			con.setDoInput( true );

			// openConnection already applied these defaults. Calling it again repeats the same
			// timeouts and headers after the method is set.
			setDefaultConnectionProperties( con );
			con.connect();
		}
		catch( final IOException ex )
		{
			// something fishy on the network
			throw new HTTPError( ex );
		}

		return true;
	}
}
