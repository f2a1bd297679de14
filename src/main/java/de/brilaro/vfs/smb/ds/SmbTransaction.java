/*
 * Exposes an SMB network as a data source transaction, with the host and NTLM credentials kept on
 * the DataSourceSmb that every call reads. Id and parent-id queries open SmbFile handles through
 * openExisting, turn each readable entry into a DTO through createDTO, and hand them to the
 * caller's function inside the in-memory DtoArrayIt. That iterator can be written to JSON and read
 * back, and it can re-run its stored query through the source. SMB failures come back as DSErr
 * values, with NT status codes mapped to error types by tryToTranslateNTStatus, rather than being
 * thrown.
 */
package de.brilaro.vfs.smb.ds;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.annotation.Nullable;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import org.jetbrains.annotations.NotNull;

import std.Err;
import std.ExceptionalFunction;
import std.Function;
import std.None;
import std.Optional;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DTOFactory;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSAuthenticationServer;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSIteratorSerializer;
import std.datasource.abstractions.ds.DSLogout;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.abstractions.ds.DSRemote;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;

public class SmbTransaction implements DataSourceTransaction, DSIdRead, DSPathRead, DSAuthenticationServer, DSQuery, DSIteratorSerializer,
                                                DSLogout, DSRemote {
	/**
	 * Reported while host or credentials are unset: only isolation levels and the authentication
	 * and serializer abstractions, with no queries or projections.
	 */
	private static Capabilities myCapsWhenNotLoggedIn = Capabilities.CapabilitiesBuilder.declare()
			.addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.None))
			.addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.Best))
			.addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.Default))
			.addAbstraction(Capabilities.Cap.guaranteed(DSAuthenticationServer.class))
					.addAbstraction(Capabilities.Cap.guaranteed(DSIteratorSerializer.class))
			.create();
	/**
	 * Reported once both host and credentials are set. It adds the two query kinds that
	 * withEntries handles, id reads, remote access and the projections that createDTO fills.
	 */
	private static Capabilities myCapsWhenLoggedIn = Capabilities.CapabilitiesBuilder.declare()
			.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)))
			.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)))
			.addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.None))
			.addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.Default))
			.addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.Best))
			.addAbstraction(Capabilities.Cap.guaranteed(DSIdRead.class))
			.addAbstraction(Capabilities.Cap.guaranteed(DSAuthenticationServer.class))
			.addAbstraction(Capabilities.Cap.guaranteed(DSIteratorSerializer.class))
			.addAbstraction(Capabilities.Cap.guaranteed(DSRemote.class))
			.addProjection(Capabilities.Cap.guaranteed(DTId.class))
			.addProjection(Capabilities.Cap.guaranteed(DTParentId.class))
			.addProjection(Capabilities.Cap.guaranteed(DTLastMod.class))
			.addProjection(Capabilities.Cap.guaranteed(DTEntryType.class))
			.addProjection(Capabilities.Cap.guaranteed(DTRevision.class))
			.create();
	/**
	 * Host and credentials live here, not in the transaction, so every transaction on the same
	 * source sees a login or logout at once.
	 */
	private DataSourceSmb mySource;
	public SmbTransaction(DataSource.IsolationLevel level, DataSourceSmb source)
			throws Err.ErrException {
		// Only the three levels declared in both capability sets are accepted. Any other level
		// throws before the source is assigned.
		if (level != DataSource.IsolationLevel.None &&
			level != DataSource.IsolationLevel.Best &&
			level != DataSource.IsolationLevel.Default) {
			throw new Err.ErrException(new DSErr(DSErr.DSErrType.UnsupportedIsolationLevel),0);
				}
		mySource = source;
	}

	@Override
	public Result<None, DSErr> updateAuthentication(String host, String userName, String password, boolean acceptGuestLogin) {
		if (host == null)
			host = "localhost";
		NtlmPasswordAuthentication passwordAuthentication
				= new NtlmPasswordAuthentication(null, userName, password);
		// The credentials are tested against the server by listing it only when guest login is
		// accepted. Otherwise they are stored without any contact. An auth failure or a bad URL
		// gives AuthenticationDenied, and other SMB errors are translated from their NT status.
		if (acceptGuestLogin)
			try {
				new SmbFile("smb://"+host, passwordAuthentication).list();
			} catch (MalformedURLException e) {
				return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied));
			} catch (SmbAuthException e) {
				return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied));
			} catch (SmbException e) {
				return Result.err(new DSErr(tryToTranslateNTStatus(e)));
			}
		// Both values are written under the source's monitor so they change together as one login.
		synchronized (mySource) {
			mySource.setCredentials(passwordAuthentication);
			mySource.setHost(host);
		}
		return Result.none();

	}

	@Override
	public <T> Result<T, DSErr> getAbstraction(Class<T> tClass) {
		// Any interface this class implements is returned as this same object, whether or not a
		// login has happened.
		if (tClass.isInstance(this)) {
			return Result.ok((T)this);
		}
		return Result.err(DSErr.invalidAbstraction(tClass));
	}

	@Override
	public Result<Capabilities, DSErr> getCapabilities() {
		// If either value is missing, the client sees the logged-out capability set, and
		// withEntries refuses with AuthenticationDenied.
		if (mySource.getHost()==null || mySource.getCredentials()==null) {
			return Result.ok(myCapsWhenNotLoggedIn);
		}
		return Result.ok(myCapsWhenLoggedIn);
	}

	@Override
	public <T> Result<T, DSErr> withEntries(Query queryParam, Function<Result<T, DSErr>, Iterator<DTO>> withEntriesAction) {
		if (mySource.getHost()==null || mySource.getCredentials()==null) {
			return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied));
		}
		Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess>
				qCE = Queries.getMaster(QueryByFilterIdChildren.class).apply(queryParam);
		if (qCE.isPresent()) {
			SmbFile[] files;
			try {
				// The parent is opened in directory form. A parent that is null, hidden or not a
				// directory yields an empty listing, not an error.
				SmbFile childParent = openExisting(qCE.get().getParentId(), true);
				if (childParent != null && getType(childParent) == DTEntryType.EntryType.Directory)
					files = childParent.listFiles();
				else
					files = new SmbFile[] {};
			} catch (SmbException e) {
				DSErr.DSErrType type = tryToTranslateNTStatus(e);
				// A vanished parent is reported as having no children, the same as an empty
				// directory.
				if (type == DSErr.DSErrType.ResourceNotFound) {
					return withEntriesAction.apply(new DtoArrayIt(mySource, queryParam, new SmbFile[]{}));
				}
				return Result.err(new DSErr(type, e));

			}

			return withEntriesAction.apply(new DtoArrayIt(mySource, queryParam, files));
		} else {
			Optional<QueryByFilterId.QueryByFilterIdAccess> qRO
					= Queries.getMaster(QueryByFilterId.class).apply(queryParam);
			if (qRO.isPresent()) {
				final Id requestedId = qRO.get().getId();
				try {
					// Opened in file form; openExisting retries in directory form when the entry
					// turns out to be a directory, so ids of both kinds resolve.
					SmbFile resource = openExisting(qRO.get().getId(), false);
					if (resource==null)
						return withEntriesAction.apply(new DtoArrayIt(mySource, queryParam, new SmbFile[] {}));
					else
						return withEntriesAction.apply(new DtoArrayIt(mySource, queryParam, new SmbFile[] { resource }));
				} catch (SmbException e) {
					DSErr.DSErrType type = tryToTranslateNTStatus(e);
					if (type == DSErr.DSErrType.ResourceNotFound) {
						return withEntriesAction.apply(new DtoArrayIt(mySource, queryParam, new SmbFile[]{}));
					}
					return Result.err(new DSErr(type, e));

				}
			} else
				return Result.err(DSErr.invalidQuery(queryParam));

		}
	}

	/**
	 * Returns null instead of throwing for entries that are missing, unreadable, hidden or
	 * dot-named, and for URLs that do not parse. Only SMB errors from the existence and attribute
	 * checks escape.
	 */
	protected SmbFile openExisting(Id id, boolean directory) throws SmbException {

		try {
			SmbFile smbFile = new SmbFile("smb://"+mySource.getHost()+id.toPath().toString()+(directory?"/":""),mySource.getCredentials());
			// Recursing with directory set re-opens the same path with the trailing slash, and
			// that call cannot recurse again.
			if (!directory && smbFile.isDirectory()) {
				return openExisting(id, true);
			} else {
				if (smbFile.exists() && smbFile.canRead() && !smbFile.isHidden()) {
					if (smbFile.getName().startsWith(".")) {
						return null;
					} else {
						return smbFile;
					}
				} else
					return null;
			}

		} catch (MalformedURLException e) {
			return null;
		}
	}

	@Override
	public Result<None, DSErr> logout() {
		mySource.logout();
		return Result.none();
	}

	protected static String getPath(SmbFile f) {

		String path = f.getCanonicalPath();
		int lastSlash = path.lastIndexOf('/');
		if (lastSlash == (path.length() - 1)) {
			path = path.substring(0, lastSlash);
		}
		String server = f.getServer();
		int serverIdx = path.indexOf(server);

		if (serverIdx >= 0) {
			path = path.substring(serverIdx + server.length());
		}
		// Reached when the server name was not found: only the scheme is removed.
		if (path.startsWith("smb://"))
			path = path.substring(6);
		return path;
	}

	protected static String getParentPath(SmbFile f) {

		String path = getPath(f);
		int lastSlash = path.lastIndexOf('/');
		// Only a last slash past index 0 counts as a parent separator. For "/share/dir/file" the
		// last slash is at 10, giving "/share/dir"; for "/share/dir" it is at 6, giving "/share";
		// for "/share" it is at 0, giving null.
		if (lastSlash > 0) {
			path = path.substring(0, lastSlash);
			return path;
		} else {
			return null;
		}

	}

	/**
	 * Workgroups, servers and shares all count as directories, so they can be listed like folders.
	 * Any other SMB type returns null, which createDTO treats as a reason to drop the entry.
	 */
	protected static DTEntryType.EntryType getType(SmbFile f) throws SmbException {
		switch (f.getType()) {
			case SmbFile.TYPE_FILESYSTEM:
				if (f.isDirectory()) {
					return DTEntryType.EntryType.Directory;
				} else {
					return DTEntryType.EntryType.Regular;
				}
			case SmbFile.TYPE_WORKGROUP:
			case SmbFile.TYPE_SERVER:
			case SmbFile.TYPE_SHARE:
				return DTEntryType.EntryType.Directory;
		}
		//TODO IPC?
		return null;
	}

	/**
	 * Returns null for a null, unreadable or hidden file, or for one whose type getType does not
	 * map, so callers skip it.
	 */
	protected static DTO createDTO(SmbFile f) throws SmbException {
		if (f==null || !f.canRead() ||f.isHidden()) {
			return null;
		}

		Path ourId = Path.parse(getPath(f)).asNullable();
		Path ourParentId = Path.parse(getParentPath(f)).asNullable();
		long modified = f.getLastModified(); // TODO probably not precise enough
		DTEntryType.EntryType entryType = getType(f);
		if (entryType==null)
			return null;

		DTOBuilder b = DTOBuilder.define("cifs");
		// If the path does not parse, the DTO gets the bare "cifs" id and no parent id.
		if (ourId != null) {
			b.put(DTId.class, new DTId(Id.create("cifs",ourId)));
		} else {
			b.put(DTId.class, new DTId(Id.create("cifs")));
		}
		b.put(DTLastMod.class, new DTLastMod(modified))
				.put(DTEntryType.class, new DTEntryType(entryType))
				.put(DTRevision.class, new DTRevision(""+modified))
				.put(DTBlobSize.class, new DTBlobSize((long)f.getContentLength()));
		if (ourId != null) {
			Id par;
			// An entry with a path but no parent path, such as a top-level one, gets the empty
			// "cifs" id as its parent.
			if (ourParentId != null)
				par = Id.create("cifs",ourParentId);
			else
				par = Id.createEmpty("cifs");
			b.put(DTParentId.class, new DTParentId(par));
		}

		return b.create();
	}

	@Override
	public <Res> Result<Res, DSErr> read(Id id, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> readAccess) {
		try {
			SmbFile file = openExisting(id, false);
			if (file != null) {
				// Directories cannot be streamed and are reported as ResourceNotFound, the same as
				// a missing id.
				switch (getType(file)) {
					case Directory:
						return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
					default:
						// The stream is closed as soon as readAccess returns, so readAccess must
						// finish all reading before it returns.
						try (InputStream in = new SmbFileInputStream(file)) {
							return readAccess.apply(in);
						}


				}
			} else {
				return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
			}
		} catch (SmbException e) {
			return Result.err(new DSErr(tryToTranslateNTStatus(e)));
		} catch (UnknownHostException e) {
			return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
		} catch (MalformedURLException e) {
			return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
		} catch (IOException e) {
			return Result.err(DSErr.auto(e));
		}
	}

	@Override
	public <Res> Result<Res, DSErr> read(Path path, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> readAccess) {
		return null;
	}

	// maps NT status codes reported by jcifs to data source error types
	DSErr.DSErrType tryToTranslateNTStatus(SmbException e) {

		// Listed codes pick one of six error types. Any unlisted code falls through to
		// ProtocolError, the same type as the first group.
		switch (e.getNtStatus()) {
			case -1073741823:
			case -1073741821:
			case -1073741816:
			case -1073741811:
			case -1073741802:
			case -1073741789:
			case -1073741709:
			case -1073741653:
			case -1073741652:
			case -1073741651:
			case -1073741638:
			case -1073741616:
			case -1073741606:
			case -1073741535:
			case -1073741487:
			case -1073741428:
			case -1073741225:
			case -1073741191:
				return DSErr.DSErrType.ProtocolError;
			case -1073741819:
			case -1073741790:
				return DSErr.DSErrType.PermissionDenied;
			case -1073741810:
			case -1073741809:
			case -1073741773:
			case -1073741772:
			case -1073741767:
			case -1073741766:
			case -1073741765:
			case -1073741712:
			case -1073741704:
			case -1073741623:
			case -1073741620:
			case -1073741601:
			case -1073741565:
			case -1073741534:
			case -1073741275:
				return DSErr.DSErrType.ResourceNotFound;
			case -1073741771:
			case -1073741635:
				return DSErr.DSErrType.NotUnique;
			case -1073741769:
				return DSErr.DSErrType.ChannelError;
			case -1073741757:
			case -1073741738:
			case -1073741650:
			case -1073741648:
			case -1073741647:
			case -1073741645:
			case -1073741493:
				return DSErr.DSErrType.ResourceLocked;
			case -1073741730:
			case -1073741725:
			case -1073741724:
			case -1073741718:
			case -1073741715:
			case -1073741714:
			case -1073741713:
			case -1073741711:
			case -1073741710:
			case -1073741622:
			case -1073741477:
			case -1073741429:
			case -1073741415:
			case -1073741276:
			case -1073741260:
				return DSErr.DSErrType.AuthenticationDenied;

			default:
				return DSErr.DSErrType.ProtocolError;
		}
	}

	@Override
	public Result<JSONObject, DSErr> marshal(Iterator<DTO> data, @Nullable DTOLoopInterceptor dtoLoopInterceptor) throws ClassCastException {
		DtoArrayIt arrayIt;
		try {
			arrayIt = (DtoArrayIt) data;
		} catch (ClassCastException e) {
			return Result.err(DSErr.auto(e));
		}
		try {
			JSONObject json = new JSONObject();
			json.put("query",arrayIt.query.toJson().get());
			JSONArray jEntries = new JSONArray();
			for (DTO entry : arrayIt.array) {
				JSONObject jDTO = DTOFactory.getFactory().toJson(entry);
				// The interceptor gets each DTO together with its JSON before that JSON is
				// appended to the results.
				if (dtoLoopInterceptor != null)
					dtoLoopInterceptor.onIntercept(entry, jDTO);
				jEntries.put(jDTO);
			}
			json.put("results", jEntries);

			return Result.ok(json);
		} catch (Exception e) {
			return Result.err(DSErr.auto(e));
		}

	}

	@Override
	public Result<Iterator<DTO>, DSErr> unmarshal(JSONObject json) {
		try {
			final Query query = Query.parse(json.getJSONObject("query")).get();
			JSONArray jEntries =json.getJSONArray("results");
			ArrayList<DTO> asList = new ArrayList<>(jEntries.length());
			for (int i = 0; i < jEntries.length(); i++) {
				asList.add(DTOFactory.getFactory().fromJson(jEntries.getJSONObject(i)));
			}
			return Result.ok(new DtoArrayIt(mySource, asList, query));
		} catch (Exception e) {
			return Result.err(DSErr.auto(e));
		}
	}

	/**
	 * Holds all DTOs in memory. A position of -1 means before the first entry, so move must be
	 * called before getCurrent returns data.
	 */
	class DtoArrayIt implements Iterator<DTO> {
		ArrayList<DTO> array = new ArrayList<>();
		int currentPosition = -1;
		DataSourceSmb source;
		Query query;

		/**
		 * The given list is used as is, not copied.
		 */
		DtoArrayIt(DataSourceSmb src, ArrayList<DTO> unmarshalledItems, Query q) {
			array = unmarshalledItems;
			source = src;
			query = q;
		}

		/**
		 * DTOs are built eagerly, so the size hint counts only the entries that passed the name
		 * filter, the existence check and createDTO.
		 */
		DtoArrayIt(DataSourceSmb src, Query q, SmbFile[] fileArray) {
			source = src;
			query = q;

			for (SmbFile smbFile : fileArray) {
				// Carefully wrapping - can't do much on errors here, though. Just skipping.
				try {
					// skip names containing '$', e.g. administrative shares
					if (smbFile.getName().contains("$"))
						continue;
					DTO dataObject = null;
					if (smbFile.exists())
						dataObject = createDTO(smbFile);
					if (dataObject != null)
						array.add(dataObject);
				} catch (SmbException e) {
					// entry is skipped
				}

			}
		}

		@Override
		public Result<Long, DSErr> getSizeHint() {
			return Result.ok((long) array.size());

		}

		@Override
		public Result<DTO, DSErr> getCurrent() {
			// Any position outside 0 to size-1, including the starting -1, gives NoData.
			if (currentPosition >= 0 && currentPosition < array.size()) {
				return Result.ok(array.get(currentPosition));
			} else {
				return Result.err(new DSErr(DSErr.DSErrType.NoData));
			}
		}

		@Override
		public Result<Long, DSErr> move(long l) {
			int oldPosition = currentPosition;
			currentPosition = currentPosition = (int) (currentPosition + l);
			return Result.ok(currentPosition >= array.size() ? 0 : Math.abs(l));
		}

		@Override
		public Result<Iterator<DTO>, DSErr> revalidate() {
			return source.execute(DataSource.IsolationLevel.None, new Function<Result<Iterator<DTO>,DSErr>, DataSourceTransaction>() {
				@Override
				@NotNull
				public Result<Iterator<DTO>, DSErr> apply(@NotNull DataSourceTransaction sourceTransaction) {
					DSQuery dsQuery = sourceTransaction.<DSQuery>getAbstraction(DSQuery.class).get();
					return dsQuery.withEntries(query, new Function<Result<Iterator<DTO>, DSErr>, Iterator<DTO>>() {
						@NotNull
						@Override
						public Result<Iterator<DTO>, DSErr> apply(Iterator<DTO> newIt) {
							return Result.ok(newIt);
						}
					});
				}
			});

		}
	}
}
