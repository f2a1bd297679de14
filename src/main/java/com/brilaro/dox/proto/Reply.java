package com.brilaro.dox.proto;

import com.brilaro.dox.exceptions.BadRequest;
import com.brilaro.dox.exceptions.DoxError;
import com.brilaro.dox.exceptions.DoxException;
import com.brilaro.dox.exceptions.HTTPError;
import com.brilaro.dox.exceptions.InvalidArgument;
import com.brilaro.dox.implementation.DoxClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bound to one request and reads from its connection. Subclasses call super.recv first so error
 * bodies become exceptions before their own parsing.
 */
abstract class Reply
{

	private com.brilaro.dox.proto.Request m_Request;

	public com.brilaro.dox.implementation.DoxClient getClient()
	{
		return m_Request.getClient();
	}
	
	/**
	 * 
	 * @param request
	 * @throws InvalidArgument when {@code request} is null
	 */
	protected Reply( final com.brilaro.dox.proto.Request request ) throws InvalidArgument
	{
		if( request == null ) throw new InvalidArgument();
		m_Request = request;
	}

	public boolean recv() throws DoxException
	{
		handleDoxErrors();
		return true;
	}

	abstract public boolean isValid();

	public static class DoxErrorStruct
	{
		private int errorCode = 0;

		private String additionalErrorInfo = null;

		public boolean fromJson( final JSONObject json )
		{
			/*
			 * {"code":8001,"message":"Invalid user name or password"}
			 */
			errorCode = json.optInt( "code", 0 );
			additionalErrorInfo = json.optString( "message", null );

			// True only when both code and message are present. handleDoxErrors tests isError()
			// instead.
			return ( errorCode != 0 && additionalErrorInfo != null );
		}

		boolean isError()
		{
			return ( errorCode != 0 ) ? true : false;
		}

		int getErrorCode()
		{
			return errorCode;
		}

		String getErrorMessage()
		{
			return DoxError.getErrorMessage( errorCode );
		}

		String getAdditionalErrorInfo()
		{
			return additionalErrorInfo;
		}

	}

	/**
	 * The majority of our replies return an error in the response body encoded
	 * as a JSON object as documented in the dox protocol specification. We
	 * support this generically here.
	 * 
	 * @return null if there is no connection or the response code is below
	 *         400, otherwise the error parsed from the response body.
	 * @throws HTTPError
	 *             if any error occurs while reading or parsing the response.
	 */
	protected DoxErrorStruct getDoxError() throws HTTPError, BadRequest
	{
		if( getConnection() == null ) return null;

		try
		{

			final boolean error = ( getConnection().getResponseCode() >= 400 ) ? true : false;

			Logger logger = LoggerFactory.getLogger( getClass() );
			Integer x = getConnection().getResponseCode();
			logger.info( "reply response code is {}", x );

			if( error )
			{
				// Any failure in this block, including BadRequest from a non-JSON error body,
				// leaves as HTTPError through the catch below.
				final JSONTokener jsonTok = jsonizeInput();
				if( jsonTok != null )
				{
					JSONObject json = new JSONObject( jsonTok );
					if( json != null )
					{
						DoxErrorStruct des = new DoxErrorStruct();
						des.fromJson( json );
						// An error body without "code" gives errorCode 0, so handleDoxErrors does
						// not throw for it.
						return des;
					}
				}
			}
		}
		catch( final Exception ex )
		{
			// in case of any error, simply answer that there is a http error
			throw new HTTPError( ex );
		}

		return null;
	}

	/**
	 * 
	 * @throws BadRequest
	 * @throws HTTPError
	 * @throws DoxError when the reply carries an error code
	 */
	protected void handleDoxErrors() throws BadRequest, HTTPError, DoxError
	{
		final DoxErrorStruct des = getDoxError();

		if( des != null )
		{
			if( des.isError() ) throw new DoxError( des.getErrorCode() );
		}
	}

	protected com.brilaro.dox.proto.Request getRequest()
	{
		return m_Request;
	}

	protected HttpsURLConnection getConnection()
	{
		return m_Request.getConnection();
	}

	protected boolean isJsonContent( String contentType )
	{
		if( contentType == null ) return false;
		// Exact match only: a value with parameters such as "; charset=utf-8" is rejected.
		return contentType.equals( "application/json" );
	}

	/**
	 * 
	 * @return a JSONTokener over the response body.
	 * @throws HTTPError
	 *             when the network threw an IOException (e.g. can be a wrong
	 *             Content-Length) or the read timed out.
	 * @throws BadRequest
	 *             when the content type is not application/json.
	 * 
	 */
	protected JSONTokener jsonizeInput() throws BadRequest, HTTPError
	{
		HttpsURLConnection con = getConnection();
		if( !isJsonContent( con.getContentType() ) ) throw new BadRequest();
		con.getContentEncoding();
		try
		{
			final int contentLength = con.getContentLength();
			// Reads in 8 KB chunks. The initial buffer is capped at 8192 bytes even for a larger
			// Content-Length.
			final byte[] chunk = new byte[8192];
			final ByteArrayOutputStream buffer = new ByteArrayOutputStream(
				contentLength > 0 ? Math.min( contentLength, chunk.length ) : chunk.length );

			// An error status (400 and above) carries its body in the error stream.
			final InputStream is = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream();
			int numBytesRead = 0;
			int totalBytesRead = 0;
			int waitCount = 0; // emulate 3s timeout
			// With a known length, reads exactly that many bytes. With -1 (unknown), reads until
			// end of stream.
			while( contentLength < 0 || totalBytesRead < contentLength )
			{
				final int wantToRead = ( contentLength < 0 ) ? chunk.length : Math.min(
					chunk.length, contentLength - totalBytesRead );
				numBytesRead = is.read( chunk, 0, wantToRead );
				if( numBytesRead < 0 )
				{
					// End of stream before Content-Length is reached ends the loop, and the
					// shorter body goes to the parser.
					break;
				}
				else if( numBytesRead == 0 )
				{
					// wait till there are enough bytes available or timeout
					waitCount += 100;
					// Each empty read adds 100 ms. The 31st consecutive one (3100 > 3000) throws,
					// after 30 sleeps of 100 ms. Any data resets the count.
					if( waitCount > 3000 )
					{
						throw new HTTPError();
					}
					else
					{
						try
						{
							Thread.sleep( 100 );
						}
						catch( InterruptedException ex )
						{
							// ignored
						}
					}
				}
				else
				{
					waitCount = 0;
					buffer.write( chunk, 0, numBytesRead );
					totalBytesRead += numBytesRead;
				}
			}

			// Bytes are decoded with the platform default charset.
			final String decodedString = new String( buffer.toByteArray() );
			return new JSONTokener( decodedString );
		}
		catch( IOException ex )
		{
			// An IOException may occur, e.g. in case of a wrong Content-Length.
			ex.printStackTrace();
			throw new HTTPError( ex );
		}
	}
}
