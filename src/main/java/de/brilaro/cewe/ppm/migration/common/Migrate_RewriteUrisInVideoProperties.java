/*
 * Migration step that rewrites media URIs stored inside video property elements of a project's XML
 * document. apply parses the document from the transaction and picks each element whose th
 * attribute marks the video properties type. It reads previewURI and videoURI from that element's
 * JSON value, maps each parseable Id to a new data source scheme, and writes the results back into
 * the JSON. Finally it writes the whole document to the Id found by docId. A transaction without a
 * parsable document is left untouched.
 */
package de.brilaro.cewe.ppm.migration.common;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.internal.XMLDoc;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.xml.dom.XMLElement;
import de.brilaro.projectmanager.ProjectProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

public class Migrate_RewriteUrisInVideoProperties implements ProjectProcessor<None> {
	private static final String UID_CWRES = "cw";
	private static final String UID_PRODUCTION_BACKGROUNDS = "cewe-production-backgrounds";
	private static final String UID_RAW = "cewe-raw";
	private static final String UID_ASSETS = "assets";
	private static final String UID_DROPBOX = "dropbox";
	private static final String UID_SMB = "smb";
	private static final String UID_DATA = "data";
	private static final String UID_CMP = "cwcloud";
	private final CWProject<?> mProjectManager;

	public Migrate_RewriteUrisInVideoProperties(CWProject<?> aProjectManager){
		mProjectManager = aProjectManager;
	}

	/**
	 * Tries project.ppm before prints.xml and returns the Id of the first that exists, or null
	 * when neither does.
	 */
	Id docId(DataSourceTransaction tx){
		for (Path path : new Path[]{Path.create("project.ppm"), Path.create("prints.xml")}) {
			Result<Boolean, DSErr> exists = DS.exists(tx, path);
			if (exists.isOk() && exists.get()) {
				return DS.get(tx, path).get().get(DTId.class).get();
			}
		}
		return null;
	}


	@Override
	public Result<None, DSErr> apply(DataSourceTransaction tx) {
		XMLDoc doc = XMLDoc.parse(tx);
		if(doc == null) {
			 return Result.none();
		}

		// The same Id is both the write target and, in the default case, the data source that
		// "data" URIs are moved to.
		Id id = docId(tx);
		List<XMLElement> xmlList = new ArrayList<>();
		xmlList.addAll(doc.match("//*[@th]"));

		for(XMLElement xmlElement : xmlList){
			// Stays empty for elements of other types, so they pass through the loop unchanged.
			Map<String, String> urisToRewrite = new HashMap<>();

			if(xmlElement.getAttribute("th") != null && xmlElement.getAttribute("th").equals("de.brilaro.cewe.wdyppm.v1.PropertiesVideo")){
				try {
					JSONObject jobj = new JSONObject(xmlElement.getValue());
					urisToRewrite.put("previewURI", jobj.optString("previewURI"));
					urisToRewrite.put("videoURI", jobj.optString("videoURI"));
				} catch (JSONException e) {
					LoggerFactory.getLogger(this.getClass()).error("Could not find all URIs for VideoProperties! (" + xmlElement.getValue() + ")");
				}
			}

			// Putting a new value under an existing key is not a structural change to the HashMap,
			// so replacing values while iterating its keys is allowed.
			for(String key : urisToRewrite.keySet()) {
				Optional<Id> uriToRewrite = Id.parse(urisToRewrite.get(key));

				// Values that do not parse as an Id keep their original string and are written
				// back as they were.
				if(uriToRewrite.isPresent()) {
					Id newId = null;

					switch (uriToRewrite.get().getDataSourceId()) {
						case UID_ASSETS:
							// For example, an Id from "assets" whose last segment is "clip.mp4"
							// becomes Id.create("cw", "assets", "clip.mp4"); only the last segment
							// survives.
							newId = Id.create(UID_CWRES, UID_ASSETS, uriToRewrite.get().getLastSegment());
							break;
						case UID_RAW:
							newId = Id.create(UID_CWRES, "raw", uriToRewrite.get().getLastSegment());
							break;
						case UID_DROPBOX:
							String[] segmentsDropbox = new String[uriToRewrite.get().getSegmentCount()];
							for (int i = 0; i < uriToRewrite.get().getSegmentCount(); i++) {
								// Every segment, including the first, is lowercased for Dropbox
								// Ids.
								segmentsDropbox[i] = uriToRewrite.get().getSegment(i).toLowerCase();
							}
							newId = Id.create(UID_DROPBOX, segmentsDropbox);
							break;
						case UID_SMB:
							// ignore the old prefix
							String[] segmentsSmb = new String[uriToRewrite.get().getSegmentCount() - 1];
							for (int i = 1; i < uriToRewrite.get().getSegmentCount(); i++) {
								segmentsSmb[i - 1] = uriToRewrite.get().getSegment(i);
							}
							newId = Id.create(UID_SMB, segmentsSmb);
							break;
						case UID_PRODUCTION_BACKGROUNDS:
							newId = Id.create(UID_CWRES, "backgrounds", uriToRewrite.get().getLastSegment());
							break;
						case UID_CMP:
							newId = Id.create(UID_CMP, "Photo", uriToRewrite.get().getLastSegment());
							break;
						default:
							// Sources whose id starts with "data" are rebased onto the document's
							// data source with the same path; any other source keeps its Id.
							newId = uriToRewrite.get().getDataSourceId().startsWith(UID_DATA) ? Id.create(id.getDataSourceId(), uriToRewrite.get().toPath()) : uriToRewrite.get();
							break;
					}

					// The stored value is the JSON text of the new Id, not the original URI form.
					urisToRewrite.put(key, newId.toJson().toString());
				}
			}

			// The JSON is parsed again here so that the rewritten values replace only these two
			// keys and all other properties are kept.
			if(xmlElement.getAttribute("th") != null && xmlElement.getAttribute("th").equals("de.brilaro.cewe.wdyppm.v1.PropertiesVideo")){
				try {
					JSONObject jobj = new JSONObject(xmlElement.getValue());

					for(String key : urisToRewrite.keySet()){
						jobj.put(key, urisToRewrite.get(key));
					}

					xmlElement.setValue(jobj.toString());
				} catch (JSONException e) {
				}
			}
		}

		// Write back to data source:
		return DS.write(tx, id, os -> {
			doc.getDocument().write(os);
			return Result.none();
		});
	}

	@Override
	public JSONObject describe() {
		return new JSONObject();
	}
}
