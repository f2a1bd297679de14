/*
 * Receives the product list. After the shared error check, a 200 reply with a JSON body is parsed
 * as an array of strings into m_Products, which getProduct, getNumberOfProducts and getProducts
 * then read. recv closes the connection on each return and in each catch.
 */
package com.brilaro.dox.proto;

import com.brilaro.dox.exceptions.DoxError;
import com.brilaro.dox.exceptions.DoxException;
import com.brilaro.dox.exceptions.HTTPError;
import com.brilaro.dox.exceptions.InvalidArgument;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

public class Products_Reply extends Reply
{

	private ArrayList<String> m_Products = new ArrayList<String>();

	public Products_Reply(final Products_Request request) throws InvalidArgument
	{
		super( request );
	}

	@Override
	public boolean isValid()
	{
		return m_Products != null && m_Products.size() >= 0;
	}

	boolean fromJSON( final JSONArray json )
	{
		if( json == null ) return false;

		// Clearing first keeps a repeated parse from appending to old ids. If an element cannot be
		// read as a string, the ids read before it stay in the list and false is returned.
		m_Products.clear();
		try
		{
			for( int i=0;i<json.length();i++)
			{
				final String str = json.getString( i );
				m_Products.add( str );
			}
			
			return true;
		}
		catch( final JSONException ex )
		{
		}
		return false;
	}

	/**
	 * This is only valid after successful receive.
	 * 
	 * @param index
	 *            the index of the product.
	 * @return null if any wrong or the product id at the given index
	 */
	public String getProduct( final int index )
	{
		if( index < 0  || index>=m_Products.size() ) return null;
		return m_Products.get( index ) ;
	}
	
	public int getNumberOfProducts()
	{
		return m_Products.size();
	}

	public ArrayList<String> getProducts()
	{
		return m_Products;
	}
	
	@Override
	public boolean recv() throws DoxException
	{
		boolean rc = false;

		try
		{
			rc = super.recv();

			// Any status other than 200 means no product list, so the connection is closed before
			// returning false.
			if( getConnection().getResponseCode() != 200 )
			{
				getRequest().closeConnection();
				return false;
			}

			final JSONTokener jsontok = jsonizeInput();
			if( jsontok == null )
			{
				getRequest().closeConnection();
				return false;
			}

			final JSONArray json = new JSONArray( jsontok );
			rc = fromJSON( json );

			getRequest().closeConnection();

		}
		catch( final JSONException ex )
		{
			getRequest().closeConnection();
			throw new DoxError();
		}
		catch( final IOException ex )
		{
			getRequest().closeConnection();
			throw new HTTPError();
		}
		catch( final DoxException ex )
		{
			// Any other dox exception is rethrown unchanged once the connection is closed.
			getRequest().closeConnection();
			throw ex;
		}
		return rc;
	}

}
