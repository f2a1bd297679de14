/*
 * Pushes one local project to the cloud photo service as a queued job. It finds the project in the
 * workspace index, opens or creates the matching remote pack repository, and works out which pack
 * files and media have to go up. It then uploads or links the media, rewrites the model's resource
 * ids and saves the project. Last, it pushes the repository and updates the remote metadata,
 * preview and upload percent. Projects with an unsupported protocol version skip the media step
 * and only push pack files; the two byte counters are shared by the upload stream wrapper and the
 * push progress callback, so both feed one progress ratio.
 */
package de.brilaro.cewe.applib.core.service.projects;

import com.brilaro.wiz.MergeStrategy;
import com.brilaro.wiz.Repack;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.connector.datasource.WIZDataSource;
import com.brilaro.wiz.exception.LockException;
import com.brilaro.wiz.exception.PullException;
import com.brilaro.wiz.exception.PushException;
import com.brilaro.wiz.remote.RemoteStatus;
import com.brilaro.wiz.remote.WizPackFile;
import com.brilaro.wiz.root.Head;

import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.analytics.actions.ProjectAction;
import de.brilaro.cewe.applib.core.sources.DataSourceHashResources;
import de.brilaro.cewe.cmp.CMPErr;
import de.brilaro.cewe.cmp.CMPErrType;
import de.brilaro.cewe.cmp.DetailedPhoto;
import de.brilaro.cewe.cmp.Photo;
import de.brilaro.cewe.cmp.Project;
import de.brilaro.cewe.cmp.Session;
import de.brilaro.cewe.cmp.exceptions.NetworkException;
import de.brilaro.cewe.cmp.exceptions.ObjectNotFoundException;
import de.brilaro.cewe.cmp.exceptions.PermissionDeniedException;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.project.DTArticles;
import de.brilaro.cewe.project.DTRemoteProjectId;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.ProjectResourceAccess;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.ArticleOrderTxtLines;
import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.log.Log;
import de.brilaro.ds.cmp.DataSourceCeweMyPhotos;
import de.brilaro.wiz.CMPRemotePackRepository;

import io.ByteProgress;
import io.Streams;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.HashCalculator;
import std.Lang;
import std.None;
import std.Optional;
import std.Panic;
import std.Result;
import std.concurrent.Progress;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTHashMD5;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdMirroredLocalFileSystem;
import std.datasource.abstractions.ds.DSTransactionUpdateMessage;
import std.datasource.implementations.DataSourceCache;

/**
 * Queue job of kind PUSH. The project id and job id come from ProjectJob, and the force-lock flag
 * decides whether a lock held elsewhere is removed and the job retried.
 */
class ProjectJobPush extends ProjectJob {
	/**
	 * Bytes reported so far by media uploads and the pack push; reset to zero before each transfer
	 * in process.
	 */
	private long mBytesCurrent;
	/**
	 * Denominator of the progress ratio: the summed sizes of every transfer entry with no existing
	 * online photo, that is, new pack files and media that must be uploaded.
	 */
	private long mBytesToTransfer;
	/**
	 * May stay null for jobs restored by parse; ensureRemoteRepository checks for null before
	 * sending events.
	 */
	private AbsAnalyticsCewe mAnalyticsCewe;

	/**
	 * Constructor for new jobs, which carries the analytics sink.
	 */
	ProjectJobPush(ServiceProjects service, String globalId, AbsAnalyticsCewe analyticsCewe) {
		super(service, globalId);
		this.mAnalyticsCewe = analyticsCewe;
	}

	/**
	 * Used only by parse to rebuild a queued job; no analytics sink is set, so restored jobs send
	 * no upload events.
	 */
	private ProjectJobPush(ServiceProjects service, String jobId, String localId) {
		super(service, jobId, localId);
	}

	/**
	 * Inverse of toJson. Returns none unless the stored type equals PUSH's name, so other job
	 * kinds can try their own parsers; a missing forceLock reads as false.
	 */
	static Optional<ProjectJobPush> parse(ServiceProjects service, JSONObject root) {
		if (root.optString("type", "").equals(QueueJobKind.PUSH.name())) {
			final ProjectJobPush job = new ProjectJobPush(service, root.getString("id"), root.getString("localId"));
			job.setForceLock(root.optBoolean("forceLock", false));
			return Optional.some(job);
		}

		return Optional.none();
	}

	@Override
	public void process() throws ProcessingException {
		// Blocks or aborts before any work, as the base class's waitOrCancel decides.
		waitOrCancel();
		final long time = System.currentTimeMillis();
		try {
			Result<DataSource, DSErr> index = getWorkspace().getIndex();
			if (index.hasErr()) {
				throw new ProcessingException("the index cannot be loaded", index.getErr().asException());
			}
			// The index entry holds the display name, articles and remote project id that
			// ensureRemoteRepository and createNew read.
			Result<DTO, DSErr> loc = DS.get(index.get(), Id.create(index.get().getId(), getProjectId()));
			if (loc.hasErr()) {
				throw new ProcessingException("the project '" + getProjectId() + "' does not exist in index", loc.getErr().asException());
			}

			try {
				Result<? extends CWProject<?>, DSErr> project = getWorkspace().load(getProjectId());

				// Unsupported protocol version: the model cannot be used, so the raw data source
				// is opened instead and only the pack files are pushed; no media is uploaded and
				// no ids are rewritten.
				if (project.isErr(DSErr.DSErrType.UnsupportedProtocolVersion)) {
					LoggerFactory.getLogger(getClass()).warn("it is not recommended to upload an unsupported project, because it may cause various malfunctions, however there are backup-cases when a user may want to do that...");

					// This data source is opened here, so it is destroyed in the finally below,
					// unlike the one owned by a loaded project.
					WIZDataSource wizDataSource = (WIZDataSource) getWorkspace().loadProjectDataSource(getProjectId()).get();
					try {
						CMPRemotePackRepository remoteRepository = ensureRemoteRepository(loc.get(), mAnalyticsCewe, wizDataSource.getWiz());
						// The lambda supplies an empty resource list, so only pack files are
						// estimated.
						List<DataToTransfer> dataToTransfers = estimateDataTransfer(remoteRepository, wizDataSource.getWiz(), () -> new ArrayList<ProjectResourceAccess.ResourceHolder>(0));
						// Null means local and remote heads already match; the remote is marked
						// fully uploaded and nothing is pushed.
						if (dataToTransfers == null) {
							remoteRepository.getProject().updateUploadPercent(1);
							return;
						}

						// Only entries without an existing online photo add to the total; with no
						// resources these are just the new pack files.
						mBytesCurrent = 0;
						mBytesToTransfer = 0;
						for (DataToTransfer dataToTransfer : dataToTransfers) {
							if (!dataToTransfer.getCMPExisting().isPresent()) {
								mBytesToTransfer += dataToTransfer.getSize();
							}
						}
						push(dataToTransfers, wizDataSource, remoteRepository, loc.get());
					} finally {
						Lang.destroy(wizDataSource);
					}

					return;
				}

				if (project.hasErr()) {
					throw new ProcessingException("failed load project", project.getErr().asException());
				}
				if (project.get().getModel().asNullable() == null) {
					throw new ProcessingException("Project has no model");
				}
				ProjectResourceAccess resourceAccess;
				// The model may itself implement the resource access or offer it as an
				// abstraction; if neither holds, the job logs and returns without pushing.
				if (project.get().getModel().asNullable() instanceof ProjectResourceAccess) {
					resourceAccess = (ProjectResourceAccess) project.get().getModel().asNullable();
				} else {
					resourceAccess = project.get().getAbstraction(ProjectResourceAccess.class).asNullable();
				}

				if (resourceAccess == null) {
					LoggerFactory.getLogger(getClass()).info("the project model is unsupported: {}", project.get().getModel().asNullable());
					return;
				}

				// Here the data source belongs to the loaded project, so this method does not
				// destroy it.
				WIZDataSource wizDataSource = (WIZDataSource) project.get().getData();
				CMPRemotePackRepository remoteRepository = ensureRemoteRepository(loc.get(), mAnalyticsCewe, wizDataSource.getWiz());
				List<DataToTransfer> dataToTransfers = estimateDataTransfer(remoteRepository, wizDataSource.getWiz(), resourceAccess);
				if (dataToTransfers == null) {
					remoteRepository.getProject().updateUploadPercent(1);
					return;
				}

				// Example: one new pack of 2,000,000 bytes, one media entry to upload of 1,000,000
				// bytes and one photo already online give a total of 3,000,000; the online photo
				// adds nothing.
				mBytesCurrent = 0;
				mBytesToTransfer = 0;
				for (DataToTransfer dataToTransfer : dataToTransfers) {
					if (!dataToTransfer.getCMPExisting().isPresent()) {
						mBytesToTransfer += dataToTransfer.getSize();
					}
				}

				// Order matters: media is uploaded and resource ids are rewritten first, then the
				// model is saved, and the repository is pushed last.
				uploadAndUpdateModel(dataToTransfers, remoteRepository.getProject(), resourceAccess);
				project.get().save(CWProject.SafeKind.User);
				push(dataToTransfers, wizDataSource, remoteRepository, loc.get());
			} catch (LockException e) {
				if (isForceLock()) {
					String remoteId = loc.get().get(DTRemoteProjectId.class, null);
					if (remoteId != null) {
						deleteLock(remoteId);
						process();
						return;
					} else {
						LoggerFactory.getLogger(getClass()).info("got lock exception on a new project, missing remoteId -> just try-again");
						process();
						return;
					}
				}
				throw new ProcessingException(e);
			}
		} finally {
			// Logs the duration in seconds on every outcome, including exceptions and early
			// returns.
			LoggerFactory.getLogger(getClass()).info("total duration of ProjectJobPush took {}s", (System.currentTimeMillis() - time) / 1000f);
		}
	}

	/**
	 * Creates the remote repository from the index entry: title, key account, and the first
	 * article's id, shipping group and order-text type. With no article the id is 0, the shipping
	 * group stays 0 and the type is "unkown". A non-numeric article id makes Integer.parseInt
	 * throw NumberFormatException, and an article the provider does not know throws a
	 * RuntimeException instead of a ProcessingException.
	 */
	private CMPRemotePackRepository createNew(Session session, DTO loc) throws ProcessingException, LockException {
		String title = loc.get(DTDisplayName.class, "");
		DTArticles.CWArticles articles = loc.get(DTArticles.class, DTArticles.CWArticles.empty());
		final CWResources cwResources = getCwResources();
		final int keyaccount = getKeyaccount();
		int articleId = articles.getArticles().isEmpty() ? 0 : Integer.parseInt(articles.getArticles().get(0).getId());

		String productDescription = getProductDescription(loc);
		int shippingGroup = 0;
		String type;
		if (articleId != 0) {
			try {
				shippingGroup = cwResources.getArticleProvider().getShippingGroupOfArticle(articleId);
				type = parseOrderTxtType(cwResources.getArticleProvider().getArticleById(articleId).getOrderTxtLines());
			} catch (EntityNotFoundException e) {
				throw new RuntimeException("article is unkown, the current tradingPartner does not support the article anymore: " + articleId, e);
			}
		} else {
			type = "unkown";
		}

		// Client meta info built from the index entry is sent as a JSON string.
		Result<CMPRemotePackRepository, CMPErr> rep = CMPRemotePackRepository.createNew(session, title, keyaccount, shippingGroup, articleId, type, productDescription, CFWAClientMetaInfo.fromDTO(loc).toJson().toString());
		if (rep.hasErr()) {
			throw new ProcessingException("failed to create a new remote repository", rep.getErr().asException());
		}

		return rep.get();
	}

	/**
	 * Returns the editor name of the first article, or the title wrapped in single quotes when
	 * there is no article, so a title Holiday gives 'Holiday'. Unknown articles throw a
	 * RuntimeException.
	 */
	private String getProductDescription(DTO loc) {
		String title = loc.get(DTDisplayName.class, "");
		DTArticles.CWArticles articles = loc.get(DTArticles.class, DTArticles.CWArticles.empty());
		final CWResources cwResources = getCwResources();
		String productDescription = '\'' + title + '\'';
		int articleId = articles.getArticles().isEmpty() ? 0 : Integer.parseInt(articles.getArticles().get(0).getId());
		if (articleId != 0) {
			try {
				productDescription = cwResources.getArticleProvider().getArticleById(articleId).getEditorName();
			} catch (EntityNotFoundException e) {
				throw new RuntimeException("article is unkown, the current tradingPartner does not support the article anymore: " + articleId, e);
			}
		}
		return productDescription;
	}

	/**
	 * Returns the text after the first line starting with TYPE, dropping those four letters and
	 * the one character after them; null lines or no such line give "unkown".
	 */
	private String parseOrderTxtType(@Nullable ArticleOrderTxtLines orderTxtLines) {
		if (orderTxtLines != null) {
			for (InnerElementString line : orderTxtLines.getLines()) {
				String v = line.getValue();
				if (v.startsWith("TYPE")) {
					return v.substring(5);
				}
			}
		}

		return "unkown";
	}

	/**
	 * Links a freshly created remote project to the local one. It writes the remote id into the
	 * local project's own data source in a transaction, then makes the remote meta info's local
	 * project id match the local id.
	 */
	private void connect(Project project, DTO loc) throws ProcessingException {
		// The local project id is the last segment of the index entry's id.
		String projectId = loc.get(DTId.class).get().getLastSegment();
		Result<?, DSErr> dataSource = getWorkspace().loadProjectDataSource(projectId);
		if (dataSource.hasErr()) {
			throw new ProcessingException("failed to load project datasource " + projectId, dataSource.getErr().asException());
		}

		WIZDataSource wizDataSource = (WIZDataSource) dataSource.get();
		try {
			wizDataSource.execute(DataSource.IsolationLevel.Default, tx -> {
				tx.getAbstraction(DSTransactionUpdateMessage.class).ifOk(msg -> msg.setMessage("pushing project -> locally updating remote project-id"));
				CWProjectIndex.writeRemoteProjectId(tx, project.getId());
				return Result.<Object, DSErr>none();
			}).assertOk();
		} finally {
			// The loaded data source is destroyed after the write whether or not the write
			// succeeded.
			Lang.destroy(wizDataSource);
		}

		try {
			// The remote meta info must be valid JSON; otherwise the job fails with the raw text
			// in the message.
			CFWAClientMetaInfo old = CFWAClientMetaInfo.fromJson(new JSONObject(project.getClientMetaInfo()));
			if (!old.getLocalProjectId().equals(projectId)) {
				//the local id differs from the remote meta info -> fix this here
				final CFWAClientMetaInfo metaInfo = CFWAClientMetaInfo.setLocalProjectId(old, projectId);
				Result<None, CMPErr> metaUpdate = project.updateMetaInfo(project.getTitle(), metaInfo.toJson().toString());
				if (metaUpdate.hasErr()) {
					throw new ProcessingException("failed to update meta info", metaUpdate.getErr().asException());
				}
			}

		} catch (JSONException e) {
			throw new ProcessingException("cannot read the metaInfo: " + project.getClientMetaInfo(), e);
		}

	}

	/**
	 * Either creates a new remote repository or opens and existing one or creates a new one if the existing one was deleted.
	 */
	private CMPRemotePackRepository ensureRemoteRepository(DTO loc, AbsAnalyticsCewe analyticsCewe, Wiz wiz) throws ProcessingException, LockException {
		String projectId = loc.get(DTRemoteProjectId.class, null);
		CMPRemotePackRepository remoteRepository;
		if (projectId == null) {
			//new file
			remoteRepository = createNew(getCMP(), loc);
			connect(remoteRepository.getProject(), loc);
			// Analytics: UPLOAD for a first upload; any project that already had a remote id
			// counts as UPDATE_UP, even if its repository had to be recreated.
			if (analyticsCewe != null) {
				analyticsCewe.eventProject(ProjectAction.UPLOAD);
			}
		} else {
			Result<CMPRemotePackRepository, CMPErr> open = CMPRemotePackRepository.open(getCMP(), projectId);
			if (open.isOk()) {
				remoteRepository = open.get();
				//try to detect merge conflicts as early as possible
				if (wiz != null) {
					try {
						wiz.getRemoteStatus(remoteRepository, isForceLock());

					} catch (PullException e) {
						//the remote repository content is missing -> create a new one
						if (Objects.traceContainsMessage(e, "CMPErr[ObjectNotFound]: 'no file with name commits.master.meta was found'")) {
							remoteRepository = createNew(getCMP(), loc);
							connect(remoteRepository.getProject(), loc);
						} else {
							throw new ProcessingException(e);
						}
					}
				}
			} else {
				if (open.isErr(CMPErrType.ObjectNotFound)) {
					remoteRepository = createNew(getCMP(), loc);
					connect(remoteRepository.getProject(), loc);
				} else {
					throw new ProcessingException(open.getErr().asException());
				}
			}
			if (analyticsCewe != null) {
				analyticsCewe.eventProject(ProjectAction.UPDATE_UP);
			}
		}

		// Every path leaves the remote upload percent at 0 before the transfer starts.
		remoteRepository.getProject().updateUploadPercent(0);
		return remoteRepository;
	}

	/**
	 * Builds the list of transfers and repacks the local repository as a side effect. Returns null
	 * when the branch's remote head commit equals the local head hash. The first remote status
	 * describes the project. Pack files left by the repack that the remote does not list become
	 * PROJECT entries, and the project's resources become CMP entries.
	 */
	@Nullable
	private List<DataToTransfer> estimateDataTransfer(CMPRemotePackRepository remoteRepository, Wiz wiz, ProjectResourceAccess resourceAccess) throws ProcessingException, LockException {
		long time = System.currentTimeMillis();
		List<DataToTransfer> result = new ArrayList<>();

		List<RemoteStatus> statuses;
		try {
			statuses = wiz.getRemoteStatus(remoteRepository, isForceLock());
		} catch (PullException e) {
			throw new ProcessingException(e);
		}

		long time2 = System.currentTimeMillis();
		// With no remote status, everything is repacked into one file and no pack entries are
		// listed.
		if (statuses.size() > 0) {
			RemoteStatus projectStatus = statuses.get(0);
			if (projectStatus.getRemoteWizMeta() != null && projectStatus.getLocalHead() != null) {
				Head remoteHead = null;
				for (Head h : projectStatus.getRemoteWizMeta().getHeads()) {
					if (h.getName().equals(projectStatus.getBranch())) {
						remoteHead = h;
						break;
					}
				}

				// This check needs both the remote meta and a local head; a branch missing on the
				// remote means the push goes ahead.
				if (remoteHead != null && projectStatus.getLocalHead().getHash().equals(remoteHead.getCommit())) {
					LoggerFactory.getLogger(getClass()).info("remote and local head are identical, nothing to do");
					return null;
				}
			}

			LoggerFactory.getLogger(getClass()).info("starting to repack wiz repository to perform push operation: {}...", wiz.getFolder());
			for (WizPackFile wpf : projectStatus.getPacksLocal()) {
				LoggerFactory.getLogger(getClass()).info("local pack file: {}", wpf);
			}
			for (WizPackFile wpf : projectStatus.getPacksRemote()) {
				LoggerFactory.getLogger(getClass()).info("remote pack file: {}", wpf);
			}

			try {
				//the remote packs and the large local packs are kept as they are, everything else is repacked into a single file
				List<WizPackFile> toOptimize = new ArrayList<>(projectStatus.getPacksRemote());
				for (WizPackFile wizPackFile : projectStatus.getPacksLocal()) {
					// Local packs over 4 MiB (4,194,304 bytes) join the keep list, so a 5 MiB pack
					// is left alone while a 100 KiB one is merged.
					if (wizPackFile.getSize() > 1024 * 1024 * 4) {
						toOptimize.add(wizPackFile);
						LoggerFactory.getLogger(getClass()).info("ignore local pack file, which is to large to repack: {}", wizPackFile);
					}
				}

				wiz.repack(Repack.toSingleFile(toOptimize));
			} catch (IOException e) {
				throw new ProcessingException("failed to repack repository for push", e);
			}

			LoggerFactory.getLogger(getClass()).info("repack complete");
			for (WizPackFile wpf : wiz.getPackFiles()) {
				LoggerFactory.getLogger(getClass()).info("local pack file: {}", wpf);

				// Relies on WizPackFile equality to tell which packs the remote already has. Each
				// new pack gets the id packs/<pack id> and no existing photo, so its size counts
				// toward the progress total.
				if (!projectStatus.getPacksRemote().contains(wpf)) {
					Id id = Id.create("packs", wpf.getId());
					DataToTransfer dataToTransfer = new DataToTransfer(DataType.PROJECT, id, wpf.getId(), wpf.getSize(), Optional.none());
					result.add(dataToTransfer);
				}
			}

		} else {
			try {
				wiz.repack(Repack.toSingleFile());
			} catch (IOException e) {
				throw new ProcessingException("failed to repack initial repository for push", e);
			}
		}
		LoggerFactory.getLogger(getClass()).info("repacking took {}s", (System.currentTimeMillis() - time2) / 1000f);

		// Resources are split into three sets: ones needsTransfer selects, ids of the cwcloud data
		// source, and ids of the hr data source. TreeSets drop duplicate ids, so a resource used
		// several times in the model is handled once. Ids matching none of these are skipped, and
		// null ids are only logged.
		Set<Id> yetOther = new TreeSet<>();
		Set<Id> yetOther2 = new TreeSet<>();
		Set<Id> yetOther3 = new TreeSet<>();
		for (ProjectResourceAccess.ResourceHolder holder : resourceAccess.getResources()) {
			Id resId = holder.getId();
			if (needsTransfer(resId)) {
				yetOther.add(resId);
				LoggerFactory.getLogger(getClass()).info("mark to upload: {}", resId);

			} else if (resId != null && resId.getDataSourceId().equals("cwcloud")) {
				//already in the cloud
				yetOther2.add(resId);
			} else if (resId != null && resId.getDataSourceId().equals("hr")) {
				yetOther3.add(resId);
			} else if (resId == null) {
				LoggerFactory.getLogger(getClass()).info("ignore: resource {}", resId);
			}

		}


		// For each resource to transfer, find its MD5, search the photo service by it, and either
		// plan an upload or reuse the first match.
		for (Id id : yetOther) {
			DataSource v2Ref = getPool().getDataSource(id).asNullable();

			if (v2Ref == null) {
				LoggerFactory.getLogger(getClass()).info("ignore: no datasource to resolve {}", id);
				continue;
			}

			//try to get the cached hash
			Result<DTO, DSErr> dtoFromCache = DataSourceCache.updateId(VFS.getCache(), v2Ref, id);
			// The cached DTO for the id is refreshed first; a cached MD5 avoids reading the whole
			// resource.
			String hash = dtoFromCache.isOk() ? dtoFromCache.get().get(DTHashMD5.class, null) : null;
			Result<String, DSErr> queryHash = hash != null ? Result.ok(hash) : null;

			if (queryHash == null) {
				//no cached hash -> calculate it and put it into the cache
				try {
					queryHash = DS.getHash(v2Ref, id, HashCalculator.HashAlgorithm.MD5);
					// A failed hash, or any exception thrown by the data source, skips this
					// resource rather than failing the job.
					if (queryHash.logErr().hasErr()) {
						LoggerFactory.getLogger(getClass()).info("ignore: unable to calculate MD5 from {}", id);
						continue;
					}

					// Stores the computed MD5 on the cached DTO so later runs can skip hashing; a
					// failed cache write is only logged.
					DTO toCache = DTOBuilder.define(dtoFromCache.get()).put(DTHashMD5.class, new DTHashMD5(queryHash.get())).create();
					DataSourceCache.putDTO(VFS.getCache(), toCache).logErr();
				} catch (Exception e) {
					LoggerFactory.getLogger(getClass()).info("datasource threw unallowed exception during first access: ", e);
					continue;
				}
			}


			// Unlike the lookups above, a failed search fails the whole job.
			Result<List<Photo>, CMPErr> photos = getCMP().search("md5Hash", queryHash.get());
			if (photos.hasErr()) {
				throw new ProcessingException("failed to query cmp", photos.getErr().asException());
			}


			Result<DTO, DSErr> loc = DS.get(v2Ref, id);
			if (loc.logErr().hasErr()) {
				LoggerFactory.getLogger(getClass()).info("ignore: unable to grab DTO from {}", id);
				continue;
			}

			if (photos.get().isEmpty()) {
				// Size -1 marks a missing DTBlobSize; the size is then found by streaming the
				// resource into a null sink and counting the bytes.
				long blobSize = loc.get().get(DTBlobSize.class, -1L);
				if (blobSize == -1) {
					LoggerFactory.getLogger(getClass()).info("{} -> does not have DTBlobSize, need to read entire file first :(", id);
					Result<Long, DSErr> r = DS.read(v2Ref, id, inputStream -> {
						long totalSize = Streams.transfer(inputStream, new Streams.NullOutputStream());
						return Result.ok(totalSize);
					});
					if (r.logErr().hasErr()) {
						LoggerFactory.getLogger(getClass()).info("ignore: unable to read size from {}", id);
						continue;
					}
					blobSize = r.get();
				}

				// The display name becomes the upload's file name, falling back to the id's last
				// segment.
				String name = loc.get().get(DTDisplayName.class, id.getLastSegment());

				DataToTransfer dtt = new DataToTransfer(DataType.CMP, id, name, blobSize, Optional.none());
				result.add(dtt);

			} else {
				try {
					// A match reuses the first photo found; its details supply the name and file
					// size.
					DetailedPhoto details = getCMP().getDetailedPhoto(photos.get().get(0).getId());
					String name = details.getName();
					DataToTransfer dtt = new DataToTransfer(DataType.CMP, id, name, details.getFilesize(), Optional.some(details));
					result.add(dtt);
				} catch (Exception e) {
					throw new ProcessingException(e);
				}

			}
		}

		// cwcloud ids already name an online photo by their last segment. Size is 0 since nothing
		// is uploaded, and failed lookups are only logged.
		for (Id id : yetOther2) {
			try {
				DetailedPhoto details = getCMP().getDetailedPhoto(id.getLastSegment());
				String name = id.getLastSegment();
				DataToTransfer dtt = new DataToTransfer(DataType.CMP, id, name, 0, Optional.some(details));
				result.add(dtt);
			} catch (NetworkException | PermissionDeniedException | ObjectNotFoundException e) {
				//cannot resolve details here...
				LoggerFactory.getLogger(getClass()).warn("failed to resolve {}: {}", id, e);
			}
		}

		for (Id id : yetOther3) {
			//try to search online, maybe somebody else uploaded this before
			Result<List<Photo>, CMPErr> photos = getCMP().search("md5Hash", id.getSegment(2));
			// The third segment of an hr id is used as the MD5 to search for; a failed search
			// falls through to the local lookup instead of failing the job.
			if (photos.isOk() && photos.get().size() > 0) {

				try {
					DetailedPhoto details = getCMP().getDetailedPhoto(photos.get().get(0).getId());
					DataToTransfer dtt = new DataToTransfer(DataType.CMP, id, id.getLastSegment(), 0, Optional.some(details));
					result.add(dtt);
				} catch (Exception e) {
					throw new ProcessingException(e);
				}

			} else {
				//search local as fallback
				Result<File, DSErr> file = getHashResources().getLocalFile(id);
				// A local file found gives an upload entry sized by File.length; with neither, the
				// resource is left out and the upload continues.
				if (file.isOk()) {
					String name = file.get().getName();
					DataToTransfer dtt = new DataToTransfer(DataType.CMP, id, name, file.get().length(), Optional.none());
					result.add(dtt);
				} else {
					//we do not fail the complete upload:
					LoggerFactory.getLogger(getClass()).warn("the hash-resource {} is neither available online nor offline. Reason: {}", id, file.getErr());
				}
			}
		}


		LoggerFactory.getLogger(getClass()).info("collected files to transfer: {}", result.size());
		for (DataToTransfer resolved : result) {
			LoggerFactory.getLogger(getClass()).info("  {}", resolved);
		}
		LoggerFactory.getLogger(getClass()).info("-");
		LoggerFactory.getLogger(getClass()).info("estimation took {}s", (System.currentTimeMillis() - time) / 1000f);
		return result;
	}

	/**
	 * Holds a forced lock on the remote project for its whole run and deletes it in the finally.
	 * For each CMP entry it connects an existing photo unless it is already connected, or streams
	 * the local resource up as a new photo, and maps the resource id to that photo. It then
	 * rewrites the model's resource ids by the online resource mode. PROJECT entries are ignored
	 * here.
	 */
	private void uploadAndUpdateModel(List<DataToTransfer> dataToTransfers, final Project remoteProject, ProjectResourceAccess resourceAccess) throws ProcessingException {

		//whether uploaded or already online, in the end every resource is reconnected to its online photo

		Map<Id, Photo> finallyConnectedIds = new TreeMap<>();
		Result<Project, CMPErr> lockResult = remoteProject.forceLock();
		if (lockResult.hasErr()) {
			throw new ProcessingException("cannot lock project " + remoteProject.getId(), lockResult.getErr().asException());
		}
		final Project lockedProject = lockResult.get();
		try {
			final Session cmp = getCMP();
			//state consistency
			Result<List<Photo>, CMPErr> remoteConnectedMedia = lockedProject.listConnectedMedia();
			if (remoteConnectedMedia.hasErr()) {
				throw new ProcessingException("failed to get connected media", remoteConnectedMedia.getErr().asException());
			}

			lockedProject.updateUploadPercent(0).logErr();
			// Working copy of the connected media, so a photo connected or uploaded in this run is
			// not connected again for a later entry with the same photo.
			List<Photo> connectedMediaList = new ArrayList<>(remoteConnectedMedia.get());
			for (DataToTransfer dataToTransfer : dataToTransfers) {
				if (dataToTransfer.getDataType() != DataType.CMP) {
					continue;
				}

				// Checked for both kinds of entry, so an existing photo whose id has no data
				// source is neither connected nor mapped.
				DataSource dataSource = getPool().getDataSource(dataToTransfer.getId()).asNullable();
				if (dataSource == null) {
					LoggerFactory.getLogger(getClass()).info("ignore: no datasource to resolve {}", dataToTransfer.getId());
					continue;
				}

				if (dataToTransfer.getCMPExisting().isPresent()) {
					Photo photo = dataToTransfer.getCMPExisting().get();
					boolean connected = false;
					for (Photo photo2 : connectedMediaList) {
						if (photo2.getId().equals(photo.getId())) {
							connected = true;
							break;
						}
					}

					if (!connected) {
						Result<None, CMPErr> r = lockedProject.connectMedia(photo.getId());
						if (r.hasErr()) {
							throw new ProcessingException("failed to connect existing media " + dataToTransfer.getId() + " -> " + photo.getId(), r.getErr().asException());
						}

						connectedMediaList.add(photo);
					}

					finallyConnectedIds.put(dataToTransfer.getId(), photo);

					LoggerFactory.getLogger(getClass()).info("replacing {} using existing photo {}", dataToTransfer.getId(), photo.getId());
				} else {

					Result<DTO, DSErr> loc = DS.get(dataSource, dataToTransfer.getId());
					if (loc.logErr().hasErr()) {
						LoggerFactory.getLogger(getClass()).info("ignore: unable to grab DTO from {}", dataToTransfer.getId());
						continue;
					}

					long blobSize = loc.get().get(DTBlobSize.class, -1L);


					//stream the local resource directly into the upload
					Result<Result<Photo, CMPErr>, DSErr> uploadResult = DS.read(dataSource, dataToTransfer.getId(), inputStream -> {

						// Size -1 is passed since no length is given. The wrapper reports every
						// chunk read to notifyTransferredBytes, which drives progress during the
						// upload.
						Result<Photo, CMPErr> photo = lockedProject.uploadMedia(dataToTransfer.getName(), new ChattyInputStreamDelegate(inputStream), -1);
						return Result.ok(photo);
					});

					// The outer result fails on reading the resource and the inner one on the
					// upload itself; either fails the job.
					if (uploadResult.hasErr()) {
						throw new ProcessingException("failed to uploadMedia (read/write)", uploadResult.getErr().asException());
					}

					if (uploadResult.get().hasErr()) {
						throw new ProcessingException("failed to uploadMedia", uploadResult.get().getErr().asException());
					}

					connectedMediaList.add(uploadResult.get().get());
					finallyConnectedIds.put(dataToTransfer.getId(), uploadResult.get().get());

					LoggerFactory.getLogger(getClass()).info("replacing {} using new photo {}", dataToTransfer.getId(), uploadResult.get().get().getId());
				}
			}

			// CLOUD_STYLE points each mapped resource at its photo, as a child of the photo data
			// source id. LOCAL_STYLE points each resource at a hash-resource id built from the
			// photo's MD5, size and file name, and downloads files not present locally. Any other
			// mode panics.
			switch (getOnlineResourceMode()) {
				case CLOUD_STYLE:
					//every id is replaced with the id of the connected online photo
					for (ProjectResourceAccess.ResourceHolder holder : resourceAccess.getResources()) {
						Id resId = holder.getId();
						if (resId != null) {
							Photo photo = finallyConnectedIds.get(resId);
							if (photo != null) {
								Id photoId = Id.createChild(DataSourceCeweMyPhotos.PHOTO_ID, photo.getId());
								holder.setId(photoId);
							}
						}
					}
					break;
				case LOCAL_STYLE:
					//convert the online photos into local hash resources

					DataSourceHashResources hashResources = getHashResources();
					List<Id> uncachedIds = new ArrayList<>();
					for (ProjectResourceAccess.ResourceHolder holder : resourceAccess.getResources()) {
						Id resId = holder.getId();
						if (resId != null) {
							Photo photo = finallyConnectedIds.get(resId);
							// cwcloud ids not uploaded or connected in this run are still looked
							// up so they can become hash resources; a failed lookup leaves the
							// resource unchanged.
							if (photo == null && resId.getDataSourceId().equals("cwcloud")) {
								try {
									photo = cmp.getDetailedPhoto(resId.getLastSegment());
								} catch (NetworkException | PermissionDeniedException | ObjectNotFoundException e) {
									LoggerFactory.getLogger(getClass()).warn("failed to get cmp details about {}", resId);
									photo = null;
								}
							}


							if (photo != null) {
								//if the cached local file differs from the online photo, it has to be downloaded again
								boolean needsReplace = false;
								Result<DTO, DSErr> cachedLoc = DataSourceCache.getDTO(getPool().getCache().asNullable(), getPool(), resId);
								if (cachedLoc.isOk()) {
									String md5 = cachedLoc.get().get(DTHashMD5.class, null);
									Long size = cachedLoc.get().get(DTBlobSize.class, null);

									// A missing cached MD5 or size compares unequal, so it also
									// forces a replace. For example, a cached 1,000 bytes against
									// an online 998 bytes forces a fresh download.
									boolean consistent = photo.getMD5Hash().equals(md5) && Long.valueOf(photo.getFilesize()).equals(size);
									if (!consistent) {
										needsReplace = true;
										LoggerFactory.getLogger(getClass()).warn("CMP trashed an image irrecoverable: {}({} bytes) -> {}({} bytes)", md5, size, photo.getMD5Hash(), photo.getFilesize());
									}

								}

								// The detail lookup is needed to guess the original file name; if
								// it fails, the photo's own name is used.
								if (!(photo instanceof DetailedPhoto)) {
									try {
										photo = cmp.getDetailedPhoto(photo.getId());
									} catch (Exception e) {
										Log.e(getClass(), "Cannot get details: " + photo.getName(), e);
									}
								}

								final String originalFilename;
								if (photo instanceof DetailedPhoto) {
									originalFilename = ((DetailedPhoto) photo).tryGuessOriginalFilename();
								} else {
									originalFilename = null;
								}

								// Built before the local-file check so the holder gets the
								// hash-resource id in both cases.
								Id targetId = hashResources.createMD5Id(photo.getMD5Hash(), photo.getFilesize(), originalFilename == null ? photo.getName() : originalFilename);
								File localFile = getLocalFileIfAvailable(resId);
								// An existing non-empty local file that matches is linked under
								// the MD5 instead of being downloaded again.
								if (localFile != null && !needsReplace) {
									//we already have a file, we just have to update the link -> to avoid another download
									hashResources.updateLink(photo.getMD5Hash(), localFile);
								} else {
									uncachedIds.add(targetId);
								}


								holder.setId(targetId);
							}
						}
					}


					LoggerFactory.getLogger(getClass()).info("need to convert additional {} remote files into locale hash-resources", uncachedIds.size());

					// Downloads run only after all ids are collected; byte progress is forwarded
					// to the job's progress context, and interruption is read from it.
					hashResources.createProvider(DataSourceHashResources.HRMode.JUST_DOWNLOAD, uncachedIds).downloadResources(new Progress<ByteProgress>() {

						@Override
						public void publishProgress(ByteProgress value) {
							getProgressContext().publishProgress(value.getProgress());
						}

						@Override
						public boolean isInterrupted() {
							return getProgressContext().isInterrupted();
						}
					});
					break;
				default:
					throw new Panic();
			}

		} finally {
			// Runs on every path, including thrown exceptions; a failed unlock is only logged.
			lockedProject.deleteLock().logErr();

		}
	}

	/**
	 * Returns the resource's file in its data source's local mirror, or null when the data source,
	 * the mirror abstraction or the file is missing. File.length is 0 for a file that does not
	 * exist, so such files and empty ones both give null.
	 */
	@Nullable
	private File getLocalFileIfAvailable(Id id) {
		DataSource dataSource = getPool().getDataSource(id.getDataSourceId()).asNullable();
		if (dataSource == null) {
			return null;
		}

		Result<File, DSErr> r = dataSource.execute(DataSource.IsolationLevel.Default, tx -> {
			Result<DSIdMirroredLocalFileSystem, DSErr> w = tx.getAbstraction(DSIdMirroredLocalFileSystem.class);
			return w.ifOk(mirror -> mirror.getLocalFile(id));
		});

		if (r.isOk() && r.get().length() > 0) {
			return r.get();
		}

		return null;
	}

	/**
	 * Adds a byte count and publishes its ratio to the total; for example, 750,000 of 3,000,000
	 * bytes gives 0.25.
	 */
	private void notifyTransferredBytes(long sum) {
		mBytesCurrent += sum;
		float prog = mBytesCurrent / (float) mBytesToTransfer;
		getProgressContext().publishProgress(prog);

	}

	/**
	 * Re-reads the project's index entry, so the meta info sent after the push reflects the index
	 * as it is then, not the entry read at the start of process.
	 */
	private DTO getCurrent() throws ProcessingException {
		Result<DataSource, DSErr> index = getWorkspace().getIndex();
		if (index.hasErr()) {
			throw new ProcessingException("the index cannot be loaded", index.getErr().asException());
		}

		Result<DTO, DSErr> dto = DS.get(index.get(), Id.create(index.get().getId(), getProjectId()));
		if (dto.hasErr()) {
			throw new ProcessingException("project not found " + getProjectId());
		}
		return dto.get();
	}

	/**
	 * Pushes the master branch with auto-merge-overwrite. Then, under a forced lock, it updates
	 * the remote meta info and the preview from the teaser image if the project has one, and sets
	 * the upload percent to 1; the lock is deleted in the finally. sloc is the index entry from
	 * process, used only for the product description.
	 */
	private CMPRemotePackRepository push(List<DataToTransfer> dataToTransfers, WIZDataSource wizDataSource, CMPRemotePackRepository remoteRepository, DTO sloc) throws ProcessingException, LockException {
		DTO dto = getCurrent();
		long bytesToTransfer = 0;
		// Only PROJECT entries count, because the pack push reports its progress as a fraction of
		// these bytes.
		for (DataToTransfer dtt : dataToTransfers) {
			if (dtt.getDataType() == DataType.PROJECT) {
				bytesToTransfer += dtt.getSize();
			}
		}

		final long bytesTotal = bytesToTransfer;
		byte[] result = null;
		try {
			wizDataSource.getWiz().push("master", remoteRepository, false, MergeStrategy.AUTO_MERGE_OVERWRITE, new Progress<Float>() {
				private float lastProg;

				@Override
				public void publishProgress(Float value) {
					// Converts fraction steps into bytes: with 2,000,000 pack bytes, going from
					// 0.25 to 0.6 adds round(0.35 × 2,000,000) = 700,000. lastProg starts at 0, so
					// the first report counts from the beginning.
					double diff = value - lastProg;
					notifyTransferredBytes(Math.round(diff * bytesTotal));
					lastProg = value;
				}

				@Override
				public boolean isInterrupted() {
					return ProjectJobPush.this.getProgressContext().isInterrupted();
				}
			});
		} catch (PushException e) {
			throw new ProcessingException(e);
		}


		// A teaser that cannot be read leaves the remote preview unchanged.
		Result<byte[], DSErr> teaser = DS.readBytes(wizDataSource, Path.create(CWProject.EXTRA_IMAGE_FOLDER_ID, CWProject.EXTRA_IMAGE_TEASER_ID));
		if (teaser.isOk()) {
			result = teaser.get();
		}

		Project project = remoteRepository.getProject();
		try {
			Result<Project, CMPErr> lockResult = project.forceLock();
			if (lockResult.hasErr()) {
				throw new ProcessingException("cannot lock project " + project.getId(), lockResult.getErr().asException());
			}
			project = lockResult.get();
			CFWAClientMetaInfo metaInfo = CFWAClientMetaInfo.fromDTO(dto);
			// Title and meta JSON come from the current index entry; a failure here fails the job
			// even though the push already succeeded.
			Result<None, CMPErr> metaUpdate = project.updateMetaInfo(metaInfo.getTitle(), getProductDescription(sloc), metaInfo.toJson().toString());
			if (metaUpdate.hasErr()) {
				throw new ProcessingException("failed to update metainfo", metaUpdate.getErr().asException());
			}
			if (result != null) {

				project.updatePreview(new ByteArrayInputStream(result), result.length).logErr();
			}
			project.updateUploadPercent(1).logErr();
		} finally {
			Result<None, CMPErr> unlockResult = project.deleteLock();
			unlockResult.logErr();
		}

		return remoteRepository;
	}

	@Override
	public QueueJobKind getKind() {
		return QueueJobKind.PUSH;
	}

	/**
	 * The fields match what parse reads back, and the kind name is the type parse checks for.
	 */
	@Override
	JSONObject toJson() {
		JSONObject jo = new JSONObject();
		jo.put("type", getKind().name());
		jo.put("localId", getProjectId());
		jo.put("id", getJobId());
		jo.put("forceLock", isForceLock());
		return jo;
	}

	/**
	 * PROJECT marks repository pack files sent by the wiz push; CMP marks media handled by
	 * uploadAndUpdateModel.
	 */
	private enum DataType {
		PROJECT, CMP
	}

	/**
	 * One planned transfer. Size is the byte count for uploads and may be 0 for photos already
	 * online. A present existing photo means the entry is reused rather than uploaded, and it is
	 * left out of the progress total.
	 */
	static class DataToTransfer {
		private final DataType mDataType;
		private final long mSize;
		private final Id mId;
		private final String mName;
		private final Optional<Photo> mCMPExisting;

		DataToTransfer(DataType dataType, Id id, String name, long size, Optional<Photo> CMPExisting) {
			mDataType = dataType;
			mSize = size;
			mId = id;
			mName = name;
			mCMPExisting = CMPExisting;
		}

		public String getName() {
			return mName;
		}

		DataType getDataType() {
			return mDataType;
		}

		long getSize() {
			return mSize;
		}

		Id getId() {
			return mId;
		}

		public Optional<Photo> getCMPExisting() {
			return mCMPExisting;
		}


		@Override
		public String toString() {
			// Log line in the form name@id [type] size, plus the existing photo id when one is
			// present.
			String str = mName + '@' + mId.join("/") + " [" + mDataType + "] " + mSize;
			if (mCMPExisting.isPresent()) {
				str += " -> CMP-Media: " + mCMPExisting.get().getId();
			}
			return str;
		}
	}

	/**
	 * Wraps an upload stream so every byte read is reported to notifyTransferredBytes; end of
	 * stream (-1) reports nothing.
	 */
	private class ChattyInputStreamDelegate extends Streams.DelegatedInputStream {

		public ChattyInputStreamDelegate(InputStream in) {
			super(in);
		}

		private void onRead(int res) {
			if (res >= 0) {
				notifyTransferredBytes(res);
			}
		}

		@Override
		public int read() throws IOException {
			// The single-byte read returns a byte value, not a count, so a successful read is
			// reported as one byte.
			int res = super.read();
			onRead(res >= 0 ? 1 : res);
			return res;
		}

		@Override
		public int read(byte[] buffer) throws IOException {
			int res = super.read(buffer);
			onRead(res);
			return res;
		}

		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException {
			int res = super.read(buffer, offset, length);
			onRead(res);
			return res;
		}
	}
}
