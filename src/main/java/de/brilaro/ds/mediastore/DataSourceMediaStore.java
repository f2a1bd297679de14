/*
 * Android media-store data source. The constructor builds the MediaStore wrapper from the context,
 * a fixed capabilities declaration, and one transaction object that every execute call reuses. The
 * declaration lists the supported queries, the isolation levels None and Default, the
 * abstractions, and the projections. DTLocalFile is the only optional projection. execute runs the
 * caller's function on that shared transaction for both declared levels and returns an
 * invalid-isolation error for any other level.
 */
package de.brilaro.ds.mediastore;

import android.content.Context;

import std.Function;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTPixelRotatedDimension;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.ds.DSIdMirroredLocalFileSystem;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterIdChildrenSortDisplayNameAsc;
import std.datasource.cts.queries.QueryByFilterIdChildrenSortDisplayNameDsc;
import std.datasource.cts.queries.QueryByFilterTimeIntervalSortTakenAtAsc;
import std.datasource.cts.queries.QueryByFilterTimeIntervalSortTakenAtDsc;
import std.datasource.cts.queries.QueryGroupingYear;

public class DataSourceMediaStore implements DataSource {
	/**
	 * Returned by getId to name this data source.
	 */
	public static final String ID = "mediastore";

	/**
	 * Created once per data source instance and handed out by getMediaStore.
	 */
	private final MediaStore mediaStore;
	private final Capabilities capabilities;
	private final DataSourceMediaStoreTransaction transaction;

	public DataSourceMediaStore(Context ctx) {
		this.mediaStore = new MediaStore(ctx);
		// Every entry except DTLocalFile is declared guaranteed. The optional entry carries its
		// reason as text.
		this.capabilities = Capabilities.CapabilitiesBuilder
				.declare()
				.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)))
				.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)))
				.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildrenSortDisplayNameAsc.class)))
				.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildrenSortDisplayNameDsc.class)))
				.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterTimeIntervalSortTakenAtAsc.class)))
				.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterTimeIntervalSortTakenAtDsc.class)))
				.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryGroupingYear.class)))
				.addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.None))
				.addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.Default))
				.addAbstraction(Capabilities.Cap.guaranteed(DSIdRead.class))
				.addAbstraction(Capabilities.Cap.guaranteed(DSIdMirroredLocalFileSystem.class))
				.addProjection(Capabilities.Cap.guaranteed(DTId.class))
				.addProjection(Capabilities.Cap.guaranteed(DTParentId.class))
				.addProjection(Capabilities.Cap.guaranteed(DTEntryType.class))
				.addProjection(Capabilities.Cap.guaranteed(DTLastMod.class))
				.addProjection(Capabilities.Cap.guaranteed(DTRevision.class))
				.addProjection(Capabilities.Cap.guaranteed(DTDisplayName.class))
				.addProjection(Capabilities.Cap.guaranteed(DTBlobSize.class))
				.addProjection(Capabilities.Cap.guaranteed(DTPixelRotatedDimension.class))
				.addProjection(Capabilities.Cap.guaranteed(DTTakenAt.class))
				.addProjection(Capabilities.Cap.optional(DTLocalFile.class, "Only available for Images and Videos, not for Buckets or Audio."))
				.create();
		// The transaction receives this reference only after mediaStore and capabilities are
		// assigned.
		this.transaction = new DataSourceMediaStoreTransaction(this);
	}

	@Override
	public <T> Result<T, DSErr> execute(IsolationLevel level, Function<Result<T, DSErr>, DataSourceTransaction> fn) {
		// None and Default take the same path with the same transaction instance. The function
		// therefore gets no separate isolation and must not expect a fresh transaction per call.
		if (level == IsolationLevel.None) {
			return fn.apply(transaction);
		} else if (level == IsolationLevel.Default) {
			return fn.apply(transaction);
		} else {
			// Any other level, including null, reaches this branch because both comparisons above
			// use ==.
			return Result.err(DSErr.invalidIsolationLevel(level));
		}
	}

	public Capabilities getCapabilities() {
		return capabilities;
	}

	public MediaStore getMediaStore() {
		return mediaStore;
	}

	@Override
	public String getId() {
		return ID;
	}
}
