/*
 * Maps project metadata onto small JSON files under the meta directory and back, for both index
 * scraping and direct reads and writes inside a DataSourceTransaction. Each field has a field-name
 * constant, a serializer that moves it between a JSONObject and its DT wrapper, and a scraper that
 * reads one meta file with the literal "1". getDefaultIndex joins the generic project scrapers
 * with the ones defined here. The writeX/readX pairs use the same file paths and JSON keys as the
 * scrapers, so a file written here is one the matching scraper parses.
 */
package de.brilaro.cewe.project;

import de.brilaro.cewe.project.DTArticles.CWArticles;
import de.brilaro.cewe.project.DTOrderInformation.CWOrderInformations;
import de.brilaro.cewe.wdyppm.v1.DTDependencies;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.projectmanager.Scraper;
import de.brilaro.projectmanager.Scrapers;
import de.brilaro.projectmanager.WorkspaceIndexBuilder;

import java.io.IOException;

import std.Function;
import std.None;
import std.Optional;
import std.Panic;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTOFactory;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.Path;

public class CWProjectIndex {
	static final String FNAME_ARTICLES= "articles";
	/**
	 * Serializer for the articles field. Reading delegates to CWArticles.read under the "articles"
	 * key and wraps the result, so a document without readable articles gives null rather than a
	 * DTArticles.
	 */
	static final DTOFactory.DTOJSONSerializer<DTArticles> S_DTARTICLES = new DTOFactory.DTOJSONSerializer<DTArticles>() {
		@Override
		public Class<DTArticles> getType() {
			return DTArticles.class;
		}


		// std.Function lists the result type first and the argument second, as DTArticles::new
		// takes a CWArticles; the value is cast to the raw Function that this method returns.
		@Override
		public Function getFactory() {
			return (Function<DTArticles, CWArticles>) DTArticles::new;
		}

		@Override
		public DTArticles read(JSONObject r) {
			Optional<CWArticles> articles = CWArticles.read(getFieldName(), r);
			if (articles.isPresent()) {
				return new DTArticles(articles.get());
			}
			return null;
		}

		@Override
		public void write(DTArticles field, JSONObject w) {
			// Writes under the same key that read uses, so an object written here reads back
			// through this serializer.
			field.getValue().write(getFieldName(), w);

		}

		@Override
		public String getFieldName() {
			return FNAME_ARTICLES;
		}
	};
	static final String FNAME_ORDERINFORMATIONS= "orderInformations";
	/**
	 * Same shape as the articles serializer, keyed by "orderInformations"; read returns null when
	 * CWOrderInformations.read yields nothing.
	 */
	static final DTOFactory.DTOJSONSerializer<DTOrderInformation> S_DTORDERINFORMATION = new DTOFactory.DTOJSONSerializer<DTOrderInformation>() {
		@Override
		public Class<DTOrderInformation> getType() {
			return DTOrderInformation.class;
		}


		@Override
		public Function getFactory() {
			return (Function<DTOrderInformation, CWOrderInformations>) DTOrderInformation::new;
		}

		@Override
		public DTOrderInformation read(JSONObject r) {
			Optional<CWOrderInformations> cwOrderInformations = CWOrderInformations.read(getFieldName(), r);
			if (cwOrderInformations.isPresent()) {
				return new DTOrderInformation(cwOrderInformations.get());
			}
			return null;
		}

		@Override
		public void write(DTOrderInformation field, JSONObject w) {
			field.getValue().write(getFieldName(), w);
		}

		@Override
		public String getFieldName() {
			return FNAME_ORDERINFORMATIONS;
		}
	};

	// the factories passed below turn the stored raw value into the field object
	static final String FNAME_REMOTEID = "remoteProjectId";
	/**
	 * Plain string fields use DTOJSString. The inner cast fixes the lambda's type as String to
	 * DTRemoteProjectId, and the outer cast turns it into the raw Function the constructor takes.
	 */
	static final DTOFactory.DTOJSONSerializer<DTRemoteProjectId> S_DTREMOTEID = new DTOFactory.DTOJSString<DTRemoteProjectId>(DTRemoteProjectId.class,
			FNAME_REMOTEID, (Function) (Function<DTRemoteProjectId, String>) value -> new DTRemoteProjectId(value));
	static final String FNAME_REMOTECOMMITHASH = "remoteProjectCommitHash";
	static final DTOFactory.DTOJSONSerializer<DTRemoteProjectCommitHash> S_DTREMOTECOMMITHASH = new DTOFactory.DTOJSString<DTRemoteProjectCommitHash>(DTRemoteProjectCommitHash.class,
			FNAME_REMOTECOMMITHASH, (Function) (Function<DTRemoteProjectCommitHash, String>) value -> new DTRemoteProjectCommitHash(value));
	static final String FNAME_STORELOCATION = "storeLocation";
	/**
	 * Store location uses the DTOJSStoreLocation class defined below, because its value is a
	 * StoreLocation rather than a string.
	 */
	static final DTOFactory.DTOJSONSerializer<DTStoreLocation> S_DTSTORELOCATION = new DTOJSStoreLocation<DTStoreLocation>(DTStoreLocation.class,
			FNAME_STORELOCATION, (Function) (Function<DTStoreLocation, StoreLocation>) store -> new DTStoreLocation(store));



	/**
	 * All members are static; calling this constructor throws Panic, so no instance is ever made.
	 */
	private CWProjectIndex() {
		throw new Panic();
	}


	/**
	 * Combines six generic scrapers from Scrapers with five defined in this class.
	 * createStoreLocationScraper is not added here, so store location is reachable only through
	 * readStoreLocation or a caller that adds that scraper itself.
	 */
	public static WorkspaceIndexBuilder.WorkspaceIndexDefinition getDefaultIndex(String namespace) {
		return WorkspaceIndexBuilder.declare(namespace)
				.add(Scrapers.createProjectStatusScraper())
				.add(Scrapers.createProjectTypeScraper())
				.add(Scrapers.createProjectVersionScraper())
				.add(Scrapers.createProjectCreatedAtScraper())
				.add(Scrapers.createProjectNameScraper())
				.add(Scrapers.createProjectLastModScraper())
				.add(createProjectArticlesScraper())
				.add(createRemoteProjectIdScraper())
				.add(createRemoteProjectCommitIdScraper())
				.add(createProjectOrderInformationScraper())
				.add(createDependencyScraper())
				.createDefinition();
	}


	public static
	Scraper<DTArticles> createProjectArticlesScraper() {
		// Reads meta/articles.json. The lambda repeats the serializer's read but returns an
		// Optional, so missing articles yield none instead of null. The literal "articles" must
		// stay equal to FNAME_ARTICLES, or files written by the serializer would not match.
		return Scrapers.createJsonScraper(Path.create("meta", "articles.json"), "1", S_DTARTICLES, r -> {
			return wrap(CWArticles.read("articles", r));
		});
	}

	public static
	Scraper<DTOrderInformation> createProjectOrderInformationScraper() {
		// Mirrors the articles scraper for meta/orderinfos.json; the literal key must stay equal
		// to FNAME_ORDERINFORMATIONS.
		return Scrapers.createJsonScraper(Path.create("meta", "orderinfos.json"), "1", S_DTORDERINFORMATION, r -> {
			return wrapInfos(CWOrderInformations.read("orderInformations", r));
		});
	}

	public static Scraper<DTRemoteProjectId> createRemoteProjectIdScraper() {
		return Scrapers.createJsonScraper(Path.create("meta", "remoteProjectId.json"), "1", S_DTREMOTEID, r -> {
			// Takes the string under the same key that writeRemoteProjectId puts, and wraps it in
			// some with no presence check, unlike the articles scraper.
			return Optional.some(new DTRemoteProjectId(r.getString(FNAME_REMOTEID)));
		});
	}

	public static Scraper<DTRemoteProjectCommitHash> createRemoteProjectCommitIdScraper() {
		return Scrapers.createJsonScraper(Path.create("meta", "remoteProjectCommitHash.json"), "1", S_DTREMOTECOMMITHASH, r -> {
			return Optional.some(new DTRemoteProjectCommitHash(r.getString(FNAME_REMOTECOMMITHASH)));
		});
	}

	/**
	 * When optJSONObject yields null for the storeLocation key, the scraper reports none rather
	 * than building a DTStoreLocation.
	 */
	public static Scraper<DTStoreLocation> createStoreLocationScraper() {
		return Scrapers.createJsonScraper(Path.create("meta", "storeLocation.json"), "1", S_DTSTORELOCATION, r -> {
			JSONObject json = r.optJSONObject(FNAME_STORELOCATION);
			if (json == null) {
				return Optional.none();
			}
			return Optional.some(new DTStoreLocation(StoreLocation.fromJSON(json)));
		});
	}

	public static Scraper<DTDependencies> createDependencyScraper() {
		// The serializer owned by DTDependencies is used both to configure the scraper and to
		// parse the file; its null result becomes none.
		return Scrapers.createJsonScraper(Path.create("meta", "dependencies.json"), "1", DTDependencies.serializer(), r -> {
			DTDependencies dt = DTDependencies.serializer().read(r);
			if (dt == null) {
				return Optional.none();
			}
			return Optional.some(dt);
		});
	}

	/**
	 * Turns the Optional from CWArticles.read into an Optional of the wrapper. Both the articles
	 * scraper and readProjectArticles use it.
	 */
	private static Optional<DTArticles> wrap(Optional<CWArticles> articles) {
		if (articles.isPresent()) {
			return Optional.some(new DTArticles(articles.get()));
		}
		return Optional.none();
	}

	private static
	 Optional<DTOrderInformation> wrapInfos(Optional<CWOrderInformations> cwOrderInformations) {
		if (cwOrderInformations.isPresent()) {
			return Optional.some(new DTOrderInformation(cwOrderInformations.get()));
		}
		return Optional.none();
	}

	public static 
	Result<None, DSErr> writeProjectArticles(DataSourceTransaction tx, DTArticles articles) {

		// Builds one JSON object keyed "articles" and stores it as UTF-8 at meta/articles.json,
		// the key and path the scraper and readProjectArticles expect.
		JSONObject w = new JSONObject();
		articles.getValue().write("articles", w);
		return DS.writeUTF8(tx, Path.create("meta", "articles.json"), w.toString());
	}

	public static 
	Result<None, DSErr> writeProjectOrderInformations(DataSourceTransaction tx, DTOrderInformation orderInformations) {

		JSONObject w = new JSONObject();
		orderInformations.getValue().write("orderInformations", w);
		return DS.writeUTF8(tx, Path.create("meta", "orderinfos.json"), w.toString());
	}

	public static 
	Result<None, DSErr> writeProjectDependencies(DataSourceTransaction tx, DTDependencies dependencies) {

		JSONObject w = new JSONObject();
		// Uses the same serializer as the scraper and readProjectDependencies, so the stored shape
		// matches what they parse.
		DTDependencies.serializer().write(dependencies, w);
		return DS.writeUTF8(tx, Path.create("meta", "dependencies.json"), w.toString());
	}

	public static
	Result<DTDependencies, DSErr> readProjectDependencies(DataSourceTransaction tx) {
		// A file that parses as JSON but yields no dependencies becomes an error Result built with
		// DSErr.auto. readProjectArticles instead throws IOException for the same case.
		return DS.read(tx, Path.create("meta", "dependencies.json"), in -> {

			JSONObject r = JSONObject.read(in);

			DTDependencies dt = DTDependencies.serializer().read(r);
			if (dt != null) {
				return Result.ok(dt);
			} else {
				return Result.err(DSErr.auto(new JSONException("dependencies not parseable")));
			}
		});
	}
	public static
	Result<DTArticles, DSErr> readProjectArticles(DataSourceTransaction tx) {
		return DS.read(tx, Path.create("meta", "articles.json"), in -> {

			JSONObject r = JSONObject.read(in);

			Optional<DTArticles> articles = wrap(CWArticles.read("articles", r));
			if (!articles.isPresent()) {
				// Reports unreadable content by throwing IOException from the reader lambda
				// instead of returning an error Result.
				throw new IOException("cannot read articles");
			}
			return Result.ok(articles.get());
		});
	}

	public static
	Result<DTOrderInformation, DSErr> readProjectOrderInformations(DataSourceTransaction tx) {
		return DS.read(tx, Path.create("meta", "orderinfos.json"), in -> {

			JSONObject r = JSONObject.read(in);

			Optional<DTOrderInformation> infos = wrapInfos(CWOrderInformations.read("orderInformations", r));
			if (!infos.isPresent()) {
				throw new IOException("cannot read orderinfos");
			}
			return Result.ok(infos.get());
		});
	}

	public static
	Result<None, DSErr> writeRemoteProjectId(DataSourceTransaction tx, String remoteId) {

		JSONObject w = new JSONObject();
		// Stores the raw string under remoteProjectId, the key that readRemoteProjectId and the
		// scraper look up.
		w.put(FNAME_REMOTEID, remoteId);

		return DS.writeUTF8(tx, Path.create("meta", "remoteProjectId.json"), w.toString());
	}

	public static
	Result<String, DSErr> readRemoteProjectId(DataSourceTransaction tx) {
		return DS.read(tx, Path.create("meta", "remoteProjectId.json"), in -> {

			JSONObject r = JSONObject.read(in);
			return Result.ok(r.getString(FNAME_REMOTEID));
		});
	}

	/**
	 * Pairs with readRemoteProjectCommitHash; both use meta/remoteProjectCommitHash.json and the
	 * remoteProjectCommitHash key.
	 */
	public static
	Result<None, DSErr> writeRemoteProjectCommitHash(DataSourceTransaction tx, String commit) {

		JSONObject w = new JSONObject();
		w.put(FNAME_REMOTECOMMITHASH, commit);

		return DS.writeUTF8(tx, Path.create("meta", "remoteProjectCommitHash.json"), w.toString());
	}

	public static
	Result<String, DSErr> readRemoteProjectCommitHash(DataSourceTransaction tx) {
		return DS.read(tx, Path.create("meta", "remoteProjectCommitHash.json"), in -> {

			JSONObject r = JSONObject.read(in);
			return Result.ok(r.getString(FNAME_REMOTECOMMITHASH));
		});
	}

	public static
	Result<None, DSErr> writeStoreLocation(DataSourceTransaction tx, StoreLocation store) {

		JSONObject w = new JSONObject();
		// A null store still writes the file, with a null value in place of the object that toJSON
		// would produce.
		w.put(FNAME_STORELOCATION, store == null ? null : store.toJSON());

		return DS.writeUTF8(tx, Path.create("meta", "storeLocation.json"), w.toString());
	}

	public static
	Result<StoreLocation, DSErr> readStoreLocation(DataSourceTransaction tx) {
		return DS.read(tx, Path.create("meta", "storeLocation.json"), in -> {
			JSONObject r = JSONObject.read(in);
			// A missing entry is reported as a NoData error rather than an exception. The field is
			// looked up twice, once for this check and once for parsing.
			if (r.optJSONObject(FNAME_STORELOCATION) == null) {
				return Result.err(new DSErr(DSErr.DSErrType.NoData));
			}

			return Result.ok(StoreLocation.fromJSON(r.optJSONObject(FNAME_STORELOCATION)));
		});
	}

	/**
	 * Serializer for fields whose value is a StoreLocation. write puts that value under the field
	 * name, and read takes it back with opt and passes it to the factory.
	 */
	public static class DTOJSStoreLocation<T extends Field<StoreLocation>> extends DTOFactory.AbsDTOJS<T> {
		public DTOJSStoreLocation(final Class<T> clazz, final String name, final Function<T, StoreLocation> function) {
			super(clazz, name, function);
		}

		@Override
		public T read(final JSONObject jsonObject) {
			final StoreLocation read = (StoreLocation) jsonObject.opt(getFieldName());
			// An absent entry yields null, the same no-value signal that the other serializers
			// here return.
			if(read != null) {
				return (T) getFactory().apply(read);
			}
			return null;
		}

		@Override
		public void write(final T value, final JSONObject jsonObject) {
			jsonObject.put(getFieldName(), (Object) value.getValue());
		}
	}

	static {
		// Java runs static initializers in textual order, so this block sees every S_ serializer
		// already built. Registration happens once, when CWProjectIndex is first initialized, for
		// example by a call to getDefaultIndex.
		DTOFactory.getFactory().registerSerializer(S_DTARTICLES);
		DTOFactory.getFactory().registerSerializer(S_DTORDERINFORMATION);
		DTOFactory.getFactory().registerSerializer(S_DTREMOTEID);
		DTOFactory.getFactory().registerSerializer(S_DTREMOTECOMMITHASH);
		DTOFactory.getFactory().registerSerializer(S_DTSTORELOCATION);

		DTDependencies.ensure();
	}

}
