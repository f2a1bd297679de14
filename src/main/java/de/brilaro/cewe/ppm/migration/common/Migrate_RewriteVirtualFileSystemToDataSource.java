package de.brilaro.cewe.ppm.migration.common;

import de.brilaro.cewe.ppm.migration.common.stubs.VFSURIStub;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.internal.XMLDoc;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.log.Log;
import de.brilaro.core.xml.dom.XMLElement;
import de.brilaro.projectmanager.ProjectProcessor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSPathMove;

public class Migrate_RewriteVirtualFileSystemToDataSource implements ProjectProcessor<None> {

	private final CWProject<?> mProjectManager;
	private static final String UID_SMB = "smb";
	private static final String UID_DROPBOX = "dropbox";
	private static final String UID_PRODUCTION_BACKGROUNDS = "cewe-production-backgrounds";
	private static final String UID_ASSETS = "assets";
	private static final String UID_RAW = "cewe-raw";
	private static final String UID_CMP = "cwcloud";
	private static final String UID_CWRES = "cw";
	private static final String UID_DATA = "data";

	public Migrate_RewriteVirtualFileSystemToDataSource(CWProject<?> pm) {
		mProjectManager = pm;

	}

	/**
	 * Returns the id of project.ppm if it exists, else of prints.xml, else null; an exists call
	 * that errors counts as absent.
	 */
	Id docId(DataSourceTransaction transaction) {

		// apparently this is enough to obtain the current xml id.
		for (Path p : new Path[]{Path.create("project.ppm"), Path.create("prints.xml")}) {
			Result<Boolean, DSErr> result = DS.exists(transaction, p);
			if (result.isOk() && result.get()) {
				return DS.get(transaction, p).get().get(DTId.class).get();
			}
		}

		return null;
	}

	@Override
	public Result<None, DSErr> apply(DataSourceTransaction transaction) {
		Map<Integer, Id> previewMap = new TreeMap<>();

		XMLDoc doc = XMLDoc.parse(transaction);
		if (doc == null) {
			return Result.none();
		}




		Id docId = docId(transaction);

		// An element carrying several of these attributes is added once per match, so it can be
		// visited more than once; only file, mask and clipartOverlay are read below.
		List<XMLElement> col = new ArrayList<>();
		col.addAll(doc.match("//*[@file]"));
		col.addAll(doc.match("//*[@uri]"));
		col.addAll(doc.match("//*[@mask]"));
		col.addAll(doc.match("//*[@clipartOverlay]"));
		boolean previewOk = true;
		for (XMLElement e : col) {
			for (String attr : new String[]{"file", "mask", "clipartOverlay"}) {
				String tmp = e.getAttribute(attr);
				if (tmp == null || tmp.isEmpty()) {
					continue;
				}

				int hash = 0;
				try {
					VFSURIStub vfsURIStub = new VFSURIStub(tmp);
					hash = tmp.hashCode();
				} catch (Exception ex) {
					previewOk = false;
				}
				Optional<Id> optId = Id.parse(tmp);
				if (optId.isPresent()) {
					Id resolvedId;
					// Moves ids onto new data sources; for example a cewe-raw id with last segment
					// x becomes an id in data source cw with segments raw and x.
					switch (optId.get().getDataSourceId()) {
						case UID_CMP:
							resolvedId = Id.create("cwcloud", "Photo", optId.get().getLastSegment());
							break;
						case UID_ASSETS:
							resolvedId = Id.create(UID_CWRES, "assets", optId.get().getLastSegment());
							break;
						case UID_RAW:
							resolvedId = Id.create(UID_CWRES, "raw", optId.get().getLastSegment());
							break;
						case UID_PRODUCTION_BACKGROUNDS:
							resolvedId = Id.create(UID_CWRES, "backgrounds", optId.get().getLastSegment());
							break;
						case UID_DROPBOX:
							// dropbox ids are lowercased
							String[] path = new String[optId.get().getSegmentCount()];
							for (int i = 0; i < optId.get().getSegmentCount(); i++) {
								path[i] = optId.get().getSegment(i).toLowerCase();
							}
							resolvedId = Id.create(UID_DROPBOX, path);
							break;
						case UID_SMB:
							// ignore the old prefix
							path = new String[optId.get().getSegmentCount() - 1];
							for (int i = 1; i < optId.get().getSegmentCount(); i++) {
								path[i - 1] = optId.get().getSegment(i);
							}
							resolvedId = Id.create(UID_SMB, path);
							break;
						default:
							// Ids from a data source whose name starts with data keep their path
							// but move to the data source of the document's own id.
							if (optId.get().getDataSourceId().startsWith(UID_DATA)) {
								resolvedId = Id.create(docId.getDataSourceId(), optId.get().toPath());
							} else {
								resolvedId = optId.get();
							}
							break;
					}

					e.setAttribute(attr, resolvedId.toJson().toString());
					if (hash != 0) {
						previewMap.put(hash, resolvedId);
					}
				}

			}
		}
		if (previewOk) {
			// Renaming needs a data source that supports path moves; without it previews keep
			// their names.
			if (transaction.getAbstraction(DSPathMove.class).isOk()) {
				DSPathMove mover = transaction.getAbstraction(DSPathMove.class).get();
				// rewrite the preview names
				Result<List<DTO>, DSErr> res = DS.list(transaction, Path.create("previews"));
				if (res.hasErr()) {
					Log.e(getClass(), "Failed to list previews");
				} else {
					for (DTO preview : res.get()) {
						boolean destroy;
						String fullName = DS.getReadableName(preview);
						String[] arr = fullName.split(Pattern.quote("_"));
						try {
							// Parsed as long, then narrowed, so hex written for negative ints
							// still matches: ffffffff gives 4294967295, then -1; an empty or
							// non-hex prefix throws and leads to deletion.
							int hash = (int) Long.parseLong(arr[0], 16);
							Id id = previewMap.get(hash);
							if (id == null) {
								Log.e(getClass(), "Cannot match preview: " + fullName + ". Deleting...");
								destroy = true;
							} else {
								// Only the first part changes, so a name hash_rest becomes
								// newhash_rest, with newhash taken from the new id's toString.
								arr[0] = Integer.toHexString(id.toString().hashCode());
								String target = "";
								for (int m = 0; m < arr.length; m++) {
									if (m > 0) {
										target += "_";
									}
									target += arr[m];
								}
								Log.d(getClass(), "Matching preview: " + fullName + " <-> " + target);
								Result<None, DSErr> moveRes = mover.move(preview.get(DTPath.class).get(), Path.create("previews", target));
								if (!moveRes.hasErr()) {
									destroy = false;
								} else {
									moveRes.logErr();
									destroy = true;
								}
							}
						} catch (NumberFormatException ex) {
							Log.e(getClass(), "Found malformed preview-name: " + fullName + ". Deleting...");
							destroy = true;
						}

						// Unmatched, malformed and unmovable previews are all deleted; the delete
						// result is not checked.
						if (destroy) {
							DS.delete(transaction, preview.get(DTId.class).get());
						}

					}
				}
			}
		}

		// The result of this write is the result of the whole migration.
		return DS.write(transaction, docId, out -> {
			doc.getDocument().write(out);
			return Result.none();
		});


	}

	@Override
	public JSONObject describe() {
		return new JSONObject();
	}
}
