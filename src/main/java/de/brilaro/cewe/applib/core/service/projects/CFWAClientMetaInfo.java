/*
 * Converts a project's client meta info between three forms: a DTO from the data source layer, a
 * JSON object, and immutable instances of this class. fromDTO and fromJson fill in defaults for
 * absent articles, title and modification time. toJson writes the fields back under the keys that
 * fromJson reads. createOnlineDTO goes the other way for a remote project: it parses the meta JSON
 * stored on the project and builds a DTO whose id marks it as online only.
 */
package de.brilaro.cewe.applib.core.service.projects;

import de.brilaro.cewe.cmp.Project;
import de.brilaro.cewe.project.DTArticles;
import de.brilaro.cewe.project.DTArticles.CWArticles;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.projectmanager.meta.DTProjectType;

import org.slf4j.LoggerFactory;

import std.Optional;
import std.Panic;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.Id;

/**
 * The client meta info of a project, stored as JSON.
 */
public class CFWAClientMetaInfo {
	/**
	 * Old JSON format
	 */
	private static final long VERSION_1 = 1L;
	/**
	 * Current JSON format
	 */
	private static final long CURRENT = 1L;

	/**
	 * First part of the ids built in createOnlineDTO, and also the definition name of the DTO
	 * built there.
	 */
	public static final String CMP_DTO_ID_VIEW_ONLINE = "cmp-only-project";
	private final String title;
	private final String projectType;
	/**
	 * Never null, because both factories substitute CWArticles.empty() for missing articles;
	 * toJson relies on this when it calls articles.write.
	 */
	private final CWArticles articles;
	private final String localProjectId;
	private final long localLastMod;
	private final long clientVersion;

	private CFWAClientMetaInfo(String title, CWArticles articles,
	                           String projectType, String localId, long localLastMod, long clientVersion) {
		this.title = title;
		this.articles = articles;
		this.projectType = projectType;
		this.localProjectId = localId;
		this.localLastMod = localLastMod;
		this.clientVersion = clientVersion;
	}


	/**
	 * Instances are immutable, so this returns a new instance that copies every field and replaces
	 * only the local project id.
	 */
	public static CFWAClientMetaInfo setLocalProjectId(CFWAClientMetaInfo metaInfo,
	                                                   String localProjectId) {
		return new CFWAClientMetaInfo(metaInfo.title, metaInfo.articles, metaInfo.projectType, localProjectId, metaInfo.localLastMod, metaInfo.clientVersion);
	}

	public static CFWAClientMetaInfo fromDTO(DTO dto) {
		CWArticles articles = dto.get(DTArticles.class, null);
		if (articles == null) {
			articles = CWArticles.empty();
		}
		String type = dto.get(DTProjectType.class, null);
		Id id = dto.get(DTId.class, null);
		// An id with no segments has no last segment to use, so the DTO is treated as broken and
		// Panic is thrown instead of returning a value.
		if (id == null || id.getSegmentCount() == 0) {
			throw new Panic("dto does not contain a valid id");
		}

		// Only the last id segment is kept, and it becomes the local project id; earlier segments
		// are dropped.
		String remoteId = id.getLastSegment();
		// A missing modification time falls back to 0 and a missing title to an empty string; the
		// project type may stay null.
		long lastMod = dto.get(DTLastMod.class, 0L);
		String title = dto.get(DTDisplayName.class, "");

		return new CFWAClientMetaInfo(title, articles, type, remoteId, lastMod, CURRENT);
	}

	public static CFWAClientMetaInfo fromJson(JSONObject jo) {
		Optional<CWArticles> optArticles = CWArticles.read("articles", jo);
		CWArticles articles = optArticles.asNullable();
		if (articles == null) {
			articles = CWArticles.empty();
		}


		String type = jo.optString("type");
		String localId = jo.optString("id");
		long lastMod = jo.optLong("lastMod");
		String title = jo.optString("title", "");
		// JSON without an "andVer" key is read as VERSION_1; toJson writes no such key, so its
		// output reads back with that version.
		long clientVersion = jo.optLong("andVer", VERSION_1);

		return new CFWAClientMetaInfo(title, articles, type, localId, lastMod, clientVersion);
	}

	/**
	 * Writes the four keys that createOnlineDTO requires; clientVersion is not part of the output.
	 */
	public JSONObject toJson() {
		JSONObject jo = new JSONObject();
		jo.put("type", this.projectType);
		articles.write("articles", jo);
		jo.put("id", this.localProjectId);
		jo.put("lastMod", this.localLastMod);
		jo.put("title", this.title);
		return jo;
	}


	/**
	 * Try to create an online only project from the meta info, which was encoded in the clientMetaInfo as JSON.
	 */
	public static Optional<DTO> createOnlineDTO(Project project) {
		try {
			if (project.getClientMetaInfo() == null) {
				return Optional.none();
			}
			JSONObject jo = new JSONObject(project.getClientMetaInfo());
			// All four keys must be present. JSON that lacks any of them is logged as coming from
			// an incompatible client and yields none, rather than a DTO filled with defaults.
			if (jo.has("id") && jo.has("type") && jo.has("lastMod") && jo.has("title")) {
				CFWAClientMetaInfo meta = CFWAClientMetaInfo.fromJson(jo);

				// The id combines the online-only marker, the CMP project id and the local id read
				// from the JSON.
				Id onlineOnlyId = Id.create(CMP_DTO_ID_VIEW_ONLINE, project.getId(), meta.getLocalProjectId());
				DTO dto = DTOBuilder.define(CMP_DTO_ID_VIEW_ONLINE)
						.put(DTId.class, new DTId(onlineOnlyId))
						.put(DTLastMod.class, new DTLastMod(meta.getLocalLastMod()))
						.put(DTArticles.class, new DTArticles(meta.getArticles()))
						.put(DTProjectType.class, new DTProjectType(meta.getProjectType()))
						.put(DTDisplayName.class, new DTDisplayName(meta.getTitle()))
						.create();
				return Optional.some(dto);
			} else {
				LoggerFactory.getLogger(CFWAClientMetaInfo.class).error("looks like a project from an incompatible client: {}", jo);
			}
			return Optional.none();

		} catch (JSONException e) {
			// Malformed JSON is only logged, and the caller receives none and must fall back on
			// its own.
			LoggerFactory.getLogger(CFWAClientMetaInfo.class).error("failed to evaluate clientMetaInfo, trying fallback");
			return Optional.none();
		}
	}



	public String getTitle() {
		return title;
	}

	public CWArticles getArticles() {
		return articles;
	}

	public long getLocalLastMod() {
		return localLastMod;
	}

	public String getLocalProjectId() {
		return localProjectId;
	}

	public String getProjectType() {
		return projectType;
	}

	public long getClientVersion() {
		return clientVersion;
	}
}
