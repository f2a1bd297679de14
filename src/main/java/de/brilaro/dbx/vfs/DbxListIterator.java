/*
 * Iterates a fixed list of DTOs while remembering the query that produced them. revalidate runs
 * the parent's revalidation and then re-executes the stored query through the data source's
 * DSQuery abstraction, returning the iterator that query yields. toJson and fromJson save and
 * restore the query together with every DTO, each converted through the shared DTOFactory.
 */
package de.brilaro.dbx.vfs;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DSStatic00PublicDeclarations;
import std.datasource.DTO;
import std.datasource.DTOFactory;
import std.datasource.DataSource;
import std.datasource.Iterator;
import std.datasource.abstractions.ds.DSIteratorSerializer;
import std.datasource.abstractions.ds.DSQuery;

class DbxListIterator extends DSStatic00PublicDeclarations.ListIterator<DTO> {
	DSQuery.Query mQuery;
	DataSourceDropbox mSource;

	DbxListIterator( DataSourceDropbox ds, DSQuery.Query q, List<DTO> l ) {
		super( l );
		mQuery = q;
		mSource = ds;
	}

	@Override
	public Result<Iterator<DTO>, DSErr> revalidate() {
		// Errors from the base revalidation are returned as they are. On success its iterator is
		// discarded, and the query runs again with isolation level None.
		Result<Iterator<DTO>, DSErr> r = super.revalidate();
		if( r.hasErr() ) {
			return r;
		}
		return mSource.execute( DataSource.IsolationLevel.None,
				t -> t.getAbstraction( DSQuery.class ).ifOk( q -> q.withEntries( mQuery, i -> Result.ok( i ) ) ) );
	}

	public JSONObject toJson( DSIteratorSerializer.DTOLoopInterceptor interceptor ) {
		JSONObject obj = new JSONObject();
		obj.put( "query", mQuery.toJson().get() );
		JSONArray arr = new JSONArray();
		obj.put( "entries", arr );
		for( DTO dto : mList ) {
			JSONObject json = DTOFactory.getFactory().toJson( dto );
			// The interceptor is optional. It receives each DTO together with the very JSONObject
			// that is then appended, so changes it makes appear in the output.
			if( interceptor != null ) {
				interceptor.onIntercept( dto, json );
			}
			arr.put( json );
		}
		return obj;
	}

	public static DbxListIterator fromJson( DataSourceDropbox ds, JSONObject obj ) {
		// Entries are rebuilt in their saved order, and the list is sized to the array length up
		// front.
		DSQuery.Query q = DSQuery.Query.parse( obj.getJSONObject( "query" ) ).get();
		JSONArray arr = obj.getJSONArray( "entries" );
		List<DTO> list = new ArrayList<>( arr.length() );
		for( int i = 0; i < arr.length(); i++ ) {
			list.add( DTOFactory.getFactory().fromJson( arr.getJSONObject( i ) ) );
		}

		return new DbxListIterator( ds, q, list );
	}
}
