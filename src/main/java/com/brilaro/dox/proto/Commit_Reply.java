package com.brilaro.dox.proto;

import com.brilaro.dox.DoxClient;
import com.brilaro.dox.exceptions.DoxError;
import com.brilaro.dox.exceptions.DoxException;
import com.brilaro.dox.exceptions.InvalidArgument;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * After recv, holds the client's orders that the server reply did not acknowledge.
 */
public class Commit_Reply extends Reply
{

	private ArrayList<DoxClient.Order> m_FailedOrders = null;

	public Commit_Reply(final Commit_Request request) throws InvalidArgument
	{
		super( request );
	}

	/**
	 * Removes at most one order with equal file name, quantity and abk. Under the "unspec" key
	 * only orders without a product match. Under other keys the order's product id must equal the
	 * key, or the order must have no product.
	 */
	boolean removeOrder( final String serverFilename, final String productId, final int qty,
		final boolean abk, final ArrayList<DoxClient.Order> list )
	{
		Iterator<DoxClient.Order> it = list.iterator();

		while( it.hasNext() )
		{
			final DoxClient.Order curOrder = it.next();
			if( serverFilename.equals( curOrder.getServerFilename() ) )
			{
				if( qty == curOrder.getQuantity() )
				{
					if( abk == curOrder.useAutoCorrection() )
					{
						final DoxClient.Product prod = curOrder.getProduct();
						if( ( !productId.equals( "unspec" ) || prod == null )
							&& ( prod == null || prod.getProductId().equals( productId ) ) )
						{
							it.remove();
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	boolean checkOrders( final JSONObject jsonObj, final String productId,
		final ArrayList<DoxClient.Order> list )
	{

		// Missing fields default to "<NO FILE>" and -1, so such an entry matches only an order
		// with those same values.
		final String fn = jsonObj.optString( "file", "<NO FILE>" );
		final int qty = jsonObj.optInt( "qty", -1 );
		final boolean abk = jsonObj.optBoolean( "abk", true );

		return removeOrder( fn, productId, qty, abk, list );
	}

	boolean checkOrders( final JSONArray jsonArray, final String productId,
		final ArrayList<DoxClient.Order> list ) throws JSONException
	{

		boolean rc = true;

		for( int i = 0; i < jsonArray.length(); i++ )
		{
			final JSONObject jsonObj = jsonArray.getJSONObject( i );

			// Every entry is checked, even after an earlier one fails to match.
			rc = checkOrders( jsonObj, productId, list ) && rc;
		}

		return rc;
	}

	boolean checkOrders( final JSONObject json ) throws JSONException
	{
		final Commit_Request req = (Commit_Request)getRequest();
		final ArrayList<DoxClient.Order> failedOrders = new ArrayList<DoxClient.Order>();

		/*
		 * To get the failed orders, we simply copy all orders into this list
		 * and then remove the ones that are not failed.
		 */
		final Iterator<? extends DoxClient.Order> it = getClient().getOrderIterator();
		while( it.hasNext() )
		{
			final DoxClient.Order o = it.next();
			failedOrders.add( o );
		}

		boolean rc = true;
		final Iterator<String> keys = json.keys();
		while( keys.hasNext() )
		{
			final String key = keys.next();
			final JSONArray jsonArray = json.optJSONArray( key );

			// A non-array value or an earlier failure does not stop matching for later keys. The
			// return value depends only on what is left in the list.
			rc = ( jsonArray != null && checkOrders( jsonArray, key, failedOrders ) ) && rc;
		}

		// Stored even when not empty, so getFailedOrders works. The result is true only when every
		// order was acknowledged.
		m_FailedOrders = failedOrders;

		return m_FailedOrders.size() == 0;
	}

	@Override
	public boolean recv() throws DoxException
	{
		boolean rc = false;

		try
		{
			// Throws DoxError for an error body before any order parsing.
			rc = super.recv();

			getConnection();

			final JSONTokener jsontok = jsonizeInput();
			final JSONObject json = new JSONObject( jsontok );

			rc = checkOrders( json );

			getRequest().closeConnection();

		}
		catch( final JSONException ex )
		{
			// the reply body could not be parsed as expected
			getRequest().closeConnection();
			throw new DoxError();
		}

		return rc;
	}

	@Override
	public boolean isValid()
	{
		// Null until recv has run checkOrders.
		return ( m_FailedOrders != null && m_FailedOrders.size() == 0 );
	}

	public ArrayList<DoxClient.Order> getFailedOrders()
	{
		return m_FailedOrders;
	}

}
