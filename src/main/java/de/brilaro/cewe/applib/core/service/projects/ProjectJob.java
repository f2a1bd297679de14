/*
 * Base for queued project operations. It holds the job id, project id, status, progress and cancel
 * flag, and reports each state change to the per-project broadcast bus obtained from the parent
 * service. A job starts in WAIT, and the notify methods move it to PROCESSING and then to SUCCESS,
 * FAILED or CANCELLED. Subclasses implement process and call waitOrCancel or checkCancel, which
 * throw ProcessingException once setCanceled(true) has run. parse restores a queued job from JSON
 * by asking each kind in turn, and toJson is the subclasses' inverse of it.
 */
package de.brilaro.cewe.applib.core.service.projects;

import de.brilaro.cewe.applib.core.sources.DataSourceHashResources;
import de.brilaro.cewe.cmp.CMPErr;
import de.brilaro.cewe.cmp.Project;
import de.brilaro.cewe.cmp.Session;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.core.json.JSONObject;
import de.brilaro.shoppingcart.Cart;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.None;
import std.Optional;
import std.Result;
import std.concurrent.Progress;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

public abstract class ProjectJob {
	private final ServiceProjects mParent;
	private final String mJobId;
	private final String mProjectId;
	/**
	 * Fraction from 0 to 1; notifyCancel sets it to -1.
	 */
	private float mProgress;
	private QueueJobKind mKind;
	private QueueJobStatus mStatus;
	private boolean mCanceled;
	private Throwable mLastError;
	private boolean mForceLock;

	// data source ids which are not transferred
	private final Set<String> mBlackList;

	// set up the progress context to inform about the project job progress
	private final Progress<Float> mProgressContext;

	// creates a job with a random job id
	ProjectJob(ServiceProjects parent, String projectId) {
		this(parent, UUID.randomUUID().toString(), projectId);
	}

	// called from sub classes parse method
	ProjectJob(ServiceProjects parent, String jobId, String projectId) {
		mParent = parent;
		mProjectId = projectId;
		mStatus = QueueJobStatus.WAIT;
		mBlackList = new HashSet<>();
		// needsTransfer returns false for these three data source ids; any other data source that
		// must not be transferred has to be added here.
		mBlackList.add("cwcloud");
		mBlackList.add("cw");
		mBlackList.add("hr");
		// Progress sink handed to subclasses: published values pass through the percent filter in
		// notifyProgress, and isInterrupted reads the cancel flag so long operations can stop
		// early.
		mProgressContext = new Progress<Float>() {
			@Override
			public void publishProgress(Float aFloat) {
				notifyProgress(aFloat);
			}

			@Override
			public boolean isInterrupted() {
				return mCanceled;
			}
		};
		mJobId = jobId;
	}

	// each kind tries to parse the data, the first match wins
	static Optional<? extends ProjectJob> parse(ServiceProjects parent, JSONObject data) {
		// Each subclass compares the "type" key with its own kind name, and the first match is
		// returned; data with an unknown type gives none.
		Optional<ProjectJobPush> opPush = ProjectJobPush.parse(parent, data);
		if (opPush.isPresent()) {
			return opPush;
		}

		Optional<ProjectJobPull> opPull = ProjectJobPull.parse(parent, data);
		if (opPull.isPresent()) {
			return opPull;
		}

		Optional<ProjectJobClone> opClone = ProjectJobClone.parse(parent, data);
		if (opClone.isPresent()) {
			return opClone;
		}

		Optional<ProjectJobDelete> opDel = ProjectJobDelete.parse(parent, data);
		if (opDel.isPresent()) {
			return opDel;
		}

		Optional<ProjectJobExport> opExp = ProjectJobExport.parse(parent, data);
		if (opExp.isPresent()) {
			return opExp;
		}

		Optional<ProjectJobRename> opRen = ProjectJobRename.parse(parent, data);
		if (opRen.isPresent()) {
			return opRen;
		}

		Optional<ProjectJobRestore> opRes = ProjectJobRestore.parse(parent, data);
		if (opRes.isPresent()) {
			return opRes;
		}
		return Optional.none();
	}

	/**
	 * Only sets the flag; running work stops at its next waitOrCancel, checkCancel or
	 * isInterrupted check.
	 */
	void setCanceled(boolean canceled) {
		mCanceled = canceled;
	}

	boolean isCanceled() {
		return mCanceled;
	}

	// this waits for 1ms and throws an exception if canceled
	void waitOrCancel() throws ProcessingException {
		waitOrCancel(1);
	}

	void waitOrCancel(long timeout) throws ProcessingException {
		try {
			// The sleep comes before the cancel check so that a cancel has time to land; an
			// interrupt during the sleep also ends the job as ProcessingException.
			Thread.sleep(timeout);
		} catch (InterruptedException ex) {
			throw new ProcessingException(ex);
		}
		checkCancel();
	}

	void checkCancel() throws ProcessingException {
		if (isCanceled()) {
			throw new ProcessingException("job " + this.getClass().getName() + " has been canceled");
		}
	}

	Cart getCart() {
		return mParent.getCart();
	}

	public String getJobId() {
		return mJobId;
	}


	public String getProjectId() {
		return mProjectId;
	}

	public float getProgress() {
		return mProgress;
	}

	ServiceProjectProgress getBroadcastBus() {
		return mParent.getBroadcastBus(mProjectId);
	}

	CWWorkspace getWorkspace() {
		return mParent.getWorkspace();
	}

	int getKeyaccount() {
		return mParent.getKeyaccount();
	}

	CWResources getCwResources() {
		return mParent.getCwResources();
	}

	void setForceLock(boolean forceLock) {
		mForceLock = forceLock;
	}

	boolean isForceLock() {
		return mForceLock;
	}

	private void printInfo() {
		LoggerFactory.getLogger(getClass()).info("{}: -> {} for {} @{}%", getClass().getSimpleName(), mStatus, mProjectId, (mProgress * 100));
	}

	void notifyWait() {
		mStatus = QueueJobStatus.WAIT;
		printInfo();
		getBroadcastBus().onStatusChanged(getProjectId(), getKind(), getStatus());
	}

	void notifyProcessing() {
		mProgress = 0;
		mStatus = QueueJobStatus.PROCESSING;
		printInfo();
		getBroadcastBus().onProgress(getProjectId(), getKind(), getProgress());
		getBroadcastBus().onStatusChanged(getProjectId(), getKind(), getStatus());
	}

	/**
	 * Unlike the other notify methods, this leaves progress unchanged and sends no progress event;
	 * the error is stored and logged.
	 */
	void notifyFail(Throwable th) {
		mStatus = QueueJobStatus.FAILED;
		printInfo();
		mLastError = th;
		getBroadcastBus().onStatusChanged(getProjectId(), getKind(), getStatus());
		LoggerFactory.getLogger(getClass()).warn("failed ", th);
	}

	void notifySuccess() {
		mProgress = 1;
		mStatus = QueueJobStatus.SUCCESS;
		printInfo();
		getBroadcastBus().onProgress(getProjectId(), getKind(), getProgress());
		getBroadcastBus().onStatusChanged(getProjectId(), getKind(), getStatus());
	}

	void notifyCancel() {
		// -1 tells progress listeners that the job was cancelled rather than finished.
		mProgress = -1;
		mStatus = QueueJobStatus.CANCELLED;
		printInfo();
		getBroadcastBus().onProgress(getProjectId(), getKind(), getProgress());
		getBroadcastBus().onStatusChanged(getProjectId(), getKind(), getStatus());
	}

	public QueueJobStatus getStatus() {
		return mStatus;
	}

	protected OnlineResourceMode getOnlineResourceMode() {
		return OnlineResourceMode.LOCAL_STYLE;
	}

	void notifyProgress(float progress) {
		// Works in whole percents, and updates within the same percent are dropped without being
		// stored. Example: at 0.10, a value of 0.105 gives 10 and 10 and returns. A value of 0.12
		// gives 12, so it is stored, logged because the previous percent 10 is a multiple of ten,
		// and broadcast.
		int prog = (int) (mProgress * 100);
		int nprog = (int) (progress * 100);
		if (prog == nprog) {
			return;
		}
		mProgress = progress;
		if (prog % 10 == 0 && prog != nprog) {
			printInfo();
		}
		getBroadcastBus().onProgress(getProjectId(), getKind(), getProgress());
	}


	/**
	 * Takes the lock over with forceLock and then deletes it on the project that forceLock
	 * returned; each CMP error becomes a ProcessingException.
	 */
	void deleteLock(String projectId) throws ProcessingException {
		Result<Project, CMPErr> result = getCMP().getProject(projectId);
		if (result.hasErr()) {
			throw new ProcessingException(result.getErr().asException());
		}
		result = result.get().forceLock();
		if (result.hasErr()) {
			throw new ProcessingException(result.getErr().asException());
		}
		Result<None, CMPErr> none = result.get().deleteLock();
		if (none.hasErr()) {
			throw new ProcessingException(none.getErr().asException());
		}
	}

	public abstract QueueJobKind getKind();

	public abstract void process() throws ProcessingException;

	Progress<Float> getProgressContext() {
		return mProgressContext;
	}

	@Nullable
	abstract JSONObject toJson();


	boolean needsTransfer(@Nullable Id dataSourceId) {
		// A null id is treated as needing no transfer.
		if (dataSourceId == null) {
			return false;
		}
		return !mBlackList.contains(dataSourceId.getDataSourceId());
	}

	Session getCMP() throws ProcessingException {
		return mParent.getCMP();
	}

	DataSourceHashResources getHashResources() throws ProcessingException {
		// Looks up the "hr" data source and casts it to DataSourceHashResources; if that source is
		// missing, a ProcessingException is thrown.
		DataSourceHashResources resources = (DataSourceHashResources) getPool().getDataSource("hr").asNullable();
		if (resources == null) {
			throw new ProcessingException("no DataSourceHashResources");
		}
		return resources;
	}

	DataSourcePool getPool() {
		return mParent.getPool();
	}
}
