package com.brilaro.dox.proto;

import com.brilaro.dox.DoxClient;
import com.brilaro.dox.exceptions.HTTPError;
import com.brilaro.dox.exceptions.InvalidArgument;
import com.brilaro.dox.exceptions.InvalidOperation;

import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the client's orders to "orders" as one JSON object. It maps each product id to an array of
 * {file, qty, abk}.
 */
public class Commit_Request extends Request
{
	// the productId used for unspecified/null
	private static final String NO_PRODUCT_ID = "unspec";

	/**
	 * The orders grouped by the product id. Each entry of the tree has as a key
	 * the productId (or "unspec" if null) and as value an array of orders
	 * having that product id.
	 */
	private TreeMap<String, ArrayList<DoxClient.Order>> m_OrderMap;

	/**
	 * 
	 * @param client
	 * @throws InvalidArgument
	 *             when the client is null
	 */
	public Commit_Request(final com.brilaro.dox.implementation.DoxClient client) throws InvalidArgument
	{
		super( client );
		// The map is built once here, so orders the client gains later are not sent.
		buildOrderMap();
	}

	public TreeMap<String, ArrayList<DoxClient.Order>> getOrderMap()
	{
		return m_OrderMap;
	}

	protected void addOrder( final DoxClient.Order order )
	{
		final ArrayList<DoxClient.Order> list;
		final String prodId;

		if( order.getProduct() != null )
		{
			prodId = order.getProduct().getProductId();
		}
		else
		{
			prodId = NO_PRODUCT_ID;
		}

		list = m_OrderMap.get( prodId );
		// A list is created on the first use of a key, so every key maps to a non-empty list.
		if( list == null ) m_OrderMap.put( prodId, new ArrayList<DoxClient.Order>() );
		m_OrderMap.get( prodId ).add( order );
	}

	protected void buildOrderMap()
	{
		// TreeMap iterates product ids in sorted order.
		m_OrderMap = new TreeMap<String, ArrayList<DoxClient.Order>>();

		final Iterator<? extends DoxClient.Order> it = getClient().getOrderIterator();
		while( it.hasNext() )
		{
			final DoxClient.Order curOrder = it.next();
			this.addOrder( curOrder );
		}
	}

	JSONObject orderToJson( final DoxClient.Order order ) throws JSONException
	{
		final JSONObject json = new JSONObject();

		json.put( "file", order.getServerFilename() );
		json.put( "qty", order.getQuantity() );
		json.put( "abk", order.useAutoCorrection() );
		return json;
	}

	JSONArray ordersToJson( final ArrayList<DoxClient.Order> orders ) throws JSONException
	{
		JSONArray jsonArray = new JSONArray();

		for( final DoxClient.Order o : orders )
		{
			final JSONObject json = orderToJson( o );
			if( json != null ) jsonArray.put( json );
		}

		return jsonArray;
	}

	JSONObject toJSON() throws JSONException
	{
		final JSONObject json = new JSONObject();

		for( Map.Entry<String, ArrayList<DoxClient.Order>> entry : m_OrderMap.entrySet() )
		{
			final JSONArray ja = ordersToJson( entry.getValue() );
			json.put( entry.getKey(), ja );
		}

		return json;
	}

	static String toAsciiJson( final String s )
	{
		final StringBuilder sb = new StringBuilder( s.length() );
		for( int i = 0; i < s.length(); i++ )
		{
			final char c = s.charAt( i );
			if( c < 0x80 ) sb.append( c );
			else sb.append( String.format( "\\u%04x", (int) c ) );
		}
		return sb.toString();
	}

	@Override
	public boolean send() throws HTTPError, InvalidArgument, InvalidOperation
	{
		final HttpsURLConnection con = openConnection( "orders" );

		// openConnection throws if a connection is still open, so each send needs a prior
		// closeConnection.
		if( con == null ) return false;

		try
		{

			final JSONObject json = toJSON();
			final String str = toAsciiJson( json.toString() );
			// The fixed length counts chars. Non-ASCII chars are escaped as \\uXXXX, so every
			// char encodes to one byte and it equals the bytes written by sendString.
			final int contentSize = str.length();

			con.setRequestMethod( "POST" );
			con.setDoOutput( true );
			con.setRequestProperty( "Content-Type", "application/json" );
			con.setRequestProperty( "Content-Encoding", "identity" );
			con.setRequestProperty( "Content-Size", Integer.toString( contentSize ) );
			con.setRequestProperty( "doxId", getClient().getSessionId() );
			// Must be set before sendString opens the output stream.
			con.setFixedLengthStreamingMode( contentSize );

			sendString( str );
		}
		catch( final ProtocolException ex )
		{
			// the method was bogus
			throw new HTTPError( ex );
		}
		catch( final JSONException ex )
		{
			throw new HTTPError( ex );
		}
		return true;
	}

}
