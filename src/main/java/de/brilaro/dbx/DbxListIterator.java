/*
 * Holds a list of DTOs together with the query that produced them. The list can be serialized with
 * its query and restored, and the query can be run again against the Dropbox data source to get a
 * fresh iterator.
 */
package de.brilaro.dbx;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.dbx.vfs.DataSourceDropbox;

import java.util.ArrayList;
import java.util.List;

import std.Result;
import std.datasource.DSStatic00PublicDeclarations;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOFactory;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.ds.DSIteratorSerializer;
import std.datasource.abstractions.ds.DSQuery;

public class DbxListIterator extends DSStatic00PublicDeclarations.ListIterator<DTO> {
	DataSourceDropbox       mSource;
	DSQuery.Query           mQuery;

	public DbxListIterator(DataSourceDropbox source, DSQuery.Query query, List<DTO> list) {
		super(list);
		mQuery = query;
		mSource = source;
	}

	/**
	 * Runs the stored query in a new transaction with isolation level None and returns the
	 * iterator that withEntries hands to the callback.
	 */
	public Result<Iterator<DTO>, DSErr> revalidate() {
		return mSource.execute(DataSource.IsolationLevel.None, (DataSourceTransaction transaction) ->
				transaction.getAbstraction(DSQuery.class).ifOk(query -> query.withEntries(mQuery, iterator -> Result.ok(iterator))));
	}

	public JSONObject toJson(DSIteratorSerializer.DTOLoopInterceptor interceptor){
		JSONObject o = new JSONObject();
		o.put("query", mQuery.toJson().get());
		JSONArray entries = new JSONArray();
		o.put("entries", entries);
		// Entries are written in list order, which fromJson restores.
		for (DTO dto : mList) {
			JSONObject json = DTOFactory.getFactory().toJson(dto);
			if (interceptor != null) // in case we are only interested in DTOs during serialization
				interceptor.onIntercept(dto, json);
			entries.put(json);
		}
		return o;
	}

	public static DbxListIterator fromJson(DataSourceDropbox source, JSONObject o){
		// The data source itself is not serialized, so the caller supplies it again.
		final DSQuery.Query query = DSQuery.Query.parse(o.getJSONObject("query")).get();
		JSONArray entries = o.getJSONArray("entries");
		List<DTO> list = new ArrayList<>(entries.length());
		for (int i = 0; i < entries.length(); i++) {
			list.add(DTOFactory.getFactory().fromJson(entries.getJSONObject(i)));
		}
		return new DbxListIterator(source, query, list);
	}
}
