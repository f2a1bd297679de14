/*
 * Reads the outcome of a session-ending request from its HTTP status alone, without reading the
 * body. Status 204 marks success, and any other status still counts as a completed receive.
 */
package com.brilaro.dox.proto;

import com.brilaro.dox.exceptions.DoxException;
import com.brilaro.dox.exceptions.HTTPError;
import com.brilaro.dox.exceptions.InvalidArgument;

import java.io.IOException;

public class EndSession_Reply extends Reply
{
	private boolean m_Success = false;

	public EndSession_Reply( final EndSession_Request request ) throws InvalidArgument
	{
		super( request );
	}

	@Override
	public boolean recv() throws DoxException
	{
		int rc;
		try
		{
			rc = getConnection().getResponseCode();
		}
		catch( final IOException ex )
		{
			// something fishy on the network
			throw new HTTPError();
		}
		finally
		{
			// The connection is closed whether reading the status succeeds or throws.
			getRequest().closeConnection();
		}
		m_Success = ( rc == 204 );
		return true;
	}

	public boolean wasSuccessful()
	{
		return m_Success;
	}

	@Override
	public boolean isValid()
	{
		return true;
	}

}
