/*
 * Serves one transaction on a remote photo service: it hands out abstractions on request and
 * answers thumbnail and blob-location calls itself. getAbstraction returns new helpers for
 * authentication, logout, API-data validation, queries and id reads, or this object for
 * thumbnails, remote access and blob location; any other class gives invalidAbstraction. Apart
 * from mapSize, each operation delegates to the shared dataSource, mostly through its session, and
 * passes errors back as DSErr results. mapSize and read work together: the thumbnail mapping id is
 * a PhotoSize ordinal that read turns back into the size to download.
 */
package de.brilaro.ds.cmp;

import de.brilaro.cewe.cmp.CMPErr;
import de.brilaro.cewe.cmp.DetailedPhoto;
import de.brilaro.cewe.cmp.PhotoSize;
import de.brilaro.cewe.cmp.Session;
import de.brilaro.cewe.cmp.exceptions.CMPException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import std.ExceptionalFunction;
import std.Function;
import std.None;
import std.Optional;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSApiDataValidation;
import std.datasource.abstractions.ds.DSAuthenticationToken;
import std.datasource.abstractions.ds.DSBlobLocator;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSImageThumbnails;
import std.datasource.abstractions.ds.DSLogout;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.abstractions.ds.DSRemote;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;

public class DataSourceCeweMyPhotosTransaction implements DataSourceTransaction, DSImageThumbnails,
		DSBlobLocator, DSRemote {

	private DataSourceCeweMyPhotos dataSource;

	public DataSourceCeweMyPhotosTransaction(DataSourceCeweMyPhotos dataSource) {
		this.dataSource = dataSource;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> Result<T, DSErr> getAbstraction(final Class<T> cls) {
		T r = null;

		if (cls == DSAuthenticationToken.class) {
			r = (T) new DataSourceCeweMyPhotosAuthentication(dataSource);
		}

		if (cls == DSLogout.class) {
			r = (T) new DataSourceCeweMyPhotosAuthentication(dataSource);
		}

		if (cls == DSApiDataValidation.class) {
			r = (T) new DatasourceCeweMyPhotosApiDataValidation();
		}

		if (cls == DSQuery.class) {
			r = (T) createDSQuery();
		}
		if (cls == DSIdRead.class) {
			r = (T) createDSIdRead();
		}
		if (cls == DSLogout.class) {
			r = (T) createDSLogout();
		}
		if (cls == DSImageThumbnails.class) {
			return Result.ok((T) this);
		}
		if (cls == DSRemote.class){
			return Result.ok((T) this);
		}
		if (cls == DSBlobLocator.class){
			return Result.ok((T) this);
		}

		if (r != null) {
			return Result.ok(r);
		}
		return Result.err(DSErr.invalidAbstraction(cls));
	}

	private DSQuery createDSQuery()
	{
		return new DSQuery() {

			@Override
			public Result<Capabilities, DSErr> getCapabilities() {
				return Result.ok(dataSource.getCapabilities()) ;
			}

			@Override
			public <T> Result<T, DSErr> withEntries(final Query query,
					final Function<Result<T, DSErr>, Iterator<DTO>> cont) {
				// A query filtered by a single id is tried first and answered with that entry. A
				// query by parent id is tried next and lists its children. Both are limited to the
				// requested projection fields.
				Optional<QueryByFilterId.QueryByFilterIdAccess> m = Queries.getMaster(QueryByFilterId.class).apply(query);
				if (m.isPresent()) {
					List<Class<? extends Field>> p = query.getProjection().getProjections();
					Result<Iterator<DTO>, DSErr> it = dataSource.getEntryForId(m.get().getId(),p);
					if (it.isOk()) {
						// The continuation runs only when an iterator was obtained, and its own
						// Result is returned unchanged.
						return cont.apply(it.get());
					} else {
						return Result.err(it.getErr());
					}
				}

				Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> m2 = Queries.getMaster(QueryByFilterIdChildren.class).apply(query);
				if (m2.isPresent()) {
					List<Class<? extends Field>> p = query.getProjection().getProjections();
					Result<Iterator<DTO>, DSErr> it = dataSource.getEntriesForParentId(m2.get().getParentId(),p);
					if (it.isOk()) {
						return cont.apply(it.get());
					} else {
						return Result.err(it.getErr());
					}
				}

				// Neither filter shape matched, so the query is rejected.
				return Result.err(DSErr.invalidQuery(query));
			}
		};
	}
	private DSIdRead createDSIdRead()
	{
		return new DSIdRead() {

			@Override
			public <Res> Result<Res, DSErr> read(Id id,
					ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> callback) {
				return dataSource.download(id,callback);
			}
		};
	}

	private DSLogout createDSLogout()
	{
		return new DSLogout() {

			@Override
			public Result<None, DSErr> logout() {
				return dataSource.logout();
			}
		};
	}


	/**
	 * Walks PhotoSize in declaration order and stops at the first size without a fixed edge, so
	 * only fixed sizes listed before it count. The first size whose edge is at least both width
	 * and height wins. With an edge of 200, a request of 150 by 180 maps to it, while 150 by 250
	 * moves on to the next size.
	 */
	@Override
	public Optional<ThumbnailMapping> mapSize(int width, int height) {
		for (PhotoSize photoSize : PhotoSize.values()) {
			if (!photoSize.hasFixedSize()) {
				break;
			}
			int s = photoSize.getSize();
			if ((s >= height && s >= width)) {
				// The ordinal is stored as the mapping id so that read can index
				// PhotoSize.values() with it.
				return Optional.some(ThumbnailMapping.createWithId(photoSize.ordinal()));
			}

		}
		return Optional.none();

	}

	@Override
	public <Res> Result<Res, DSErr> read(Id id, ThumbnailMapping mapping,
			ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> cb) {

		Result<Session, DSErr> res = dataSource.getSession();
		if (res.hasErr()) {
			return Result.err(res.getErr());
		} else {
			try {
				// The id's last segment is taken as the service's photo id.
				DetailedPhoto detailedPhoto = res.get().getDetailedPhoto(id.getLastSegment());
				// Expects a mapping produced by mapSize; an id outside the enum's range throws
				// ArrayIndexOutOfBoundsException.
				PhotoSize photoSize = PhotoSize.values()[(int) mapping.getId()];
				Result<Res, CMPErr> rres = DetailedPhoto.get(res.get(), detailedPhoto.getId(), photoSize,cb);
				// On error, the CMPErr is wrapped into a DSErr.
				return rres.ifErr(err -> Result.err((CMPErr.wrap(rres.getErr()))));
			} catch (CMPException e) {
				// A CMPException from the photo lookup or download is first mapped to a CMPErr and
				// then wrapped.
				return Result.err(CMPErr.wrap(CMPErr.map(e)));

			}
		}

	}

	@Override
	public Result<List<DTO>, DSErr> locate(final DTO dto, final int limit) {
		// Without a session, the session error is returned; otherwise the session searches for
		// photos matching dto.
		final Result<Session,DSErr> res = dataSource.getSession();

		if (res.hasErr()){
			return Result.err(res.getErr());
		}else{
			return res.get().findMatchingPhotos(dto);
		}
	}
}
