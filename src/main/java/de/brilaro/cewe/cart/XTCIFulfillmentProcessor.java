/*
 * Runs purchases of shopping-cart calculations against an XTCI service, one at a time, on a single
 * background thread. Each purchase keeps its files in a folder named by its id, and that folder
 * moves between ACTIVE, FAILED, COMPLETED and INTERRUPTED subfolders of the working directory.
 * purchase builds a PurchaseJob from the service's login, session and callbacks, and fulfill
 * queues it, tracks it in the active list and moves or deletes its folder once its future ends.
 * The job produces order declarations, declares each one, runs form-based payments, uploads files,
 * finishes every order and handles late payments. It reports progress and results to a frontend
 * service looked up on the message bus. A static set of absolute paths keeps two processors off
 * one working directory until destroy releases it.
 */
package de.brilaro.cewe.cart;

import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.project.DTOrderInformation;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.xtci.XTCI;
import de.brilaro.cewe.xtci.XTCIClientData;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIServerData;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.enums.SessionEndMode;
import de.brilaro.cewe.xtci.enums.SessionEndReason;
import de.brilaro.cewe.xtci.internal.XTCIImpl;
import de.brilaro.cewe.xtci.model.OrderDeclarationRequest;
import de.brilaro.cewe.xtci.model.OrderDeclarationResponse;
import de.brilaro.cewe.xtci.model.OrderFinishResponse;
import de.brilaro.cewe.xtci.model.OrderFinishResponsePaymentReturnUrl;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.cewe.xtci.model.SessionInfo;
import de.brilaro.cewe.xtci.model.Upload;
import de.brilaro.cewe.xtci.model.UploadCtrlResponse;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.concurrent.MoreExecutors;
import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.core.concurrent.ProgressCallable;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.io.files.Filesystem;
import de.brilaro.core.lang.Function;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.lang.ProgressByteStream;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.lang.RefLong;
import de.brilaro.core.log.Log;
import de.brilaro.core.mbus.MessageBusFactory;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.CostType;
import de.brilaro.shoppingcart.Order;
import de.brilaro.shoppingcart.OrderPartCalculation;
import de.brilaro.shoppingcart.OrderWithPartsCalculation;

import io.Files;

import java.io.File;
import java.io.Serializable;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.datasource.abstractions.dao.Id;

/**
 * The fulfill class represents one fulfillment process of purchasing a work through
 * xtci, may having shitloads of files to upload.
 */
public class XTCIFulfillmentProcessor {

	/**
	 * declares the message bus service definition name where some events will
	 * be published and the {@link XTCIFulfillmentFrontendService} endpoint
	 * subsribes.
	 */

	/**
	 * Should have {@link XTCIFulfillmentFrontendService} as endpoint
	 */
	public static String MBUS_FULFILLMENT_FRONTEND_SERVICE = "MBUS_FULFILLMENT_FRONTEND_SERVICE";

	/**
	 * One logger is shared by all processors and by the nested job classes, which log through it.
	 */
	private static Logger logger = LoggerFactory
			.getLogger(XTCIFulfillmentProcessor.class);
	/**
	 * Absolute paths of working directories held by live processors. Every read and write is
	 * synchronized on the set itself because all instances share it.
	 */
	private static Set<String> secureCheck = new HashSet<String>();
	private File mWorkingDir;
	private CWWorkspace mWorkspace;
	/**
	 * When true, a finished purchase folder is moved to COMPLETED or FAILED; when false it is
	 * deleted recursively.
	 */
	private boolean mKeepPurchases;
	private CWResources mCWResources;

	/**
	 * One folder per PurchaseState, named after the enum constant. movePurchase and
	 * moveAllPurchases rebuild the same paths from mWorkingDir and the state name, so both must
	 * keep using the constant names.
	 */
	private File mPurchasesActive;
	private File mPurchasesFailed;
	private File mPurchasesCompleted;
	private File mPurchasesInterrupted;

	/**
	 * Copy-on-write, so the future callbacks can remove entries while callers iterate in cancel,
	 * getResult, setDelayOrderFinishOf or getActivePurchases without a lock.
	 */
	private List<ActivePurchase> mActivePurchases;
	/**
	 * A pool of exactly one thread, so purchases run one after another in submission order, and a
	 * queued purchase waits until the running job returns.
	 */
	private ListeningExecutorService mExec;

	/**
	 * Claims the working directory first, then creates the four state folders, then moves every
	 * leftover entry from ACTIVE into INTERRUPTED. A FulfillmentException is thrown if the path is
	 * already claimed or a folder cannot be created.
	 */
	public XTCIFulfillmentProcessor(File workingDir, CWWorkspace workspace,
			CWResources resources, boolean keepPurchases)
			throws FulfillmentException {
		this.mWorkingDir = workingDir;
		this.mWorkspace = workspace;
		this.mKeepPurchases = keepPurchases;
		this.mCWResources = resources;

		// secure that we cannot have two working dirs of the same time
		// bidirectionally
		synchronized (secureCheck) {
			// The contains test and the add sit in one synchronized block, so two constructors
			// racing on the same path cannot both pass the test.
			if (secureCheck.contains(mWorkingDir.getAbsolutePath())) {
				throw new FulfillmentException("already in use "
						+ mWorkingDir);
			}
			secureCheck.add(mWorkingDir.getAbsolutePath());
		}

		// Each folder must exist before any purchase runs, because create, movePurchase and
		// getUIDFolder resolve ids directly inside them.
		mPurchasesActive = new File(workingDir, PurchaseState.ACTIVE.name());
		if (!Filesystem.getInstance().mkDirs(mPurchasesActive)) {
			throw new FulfillmentException("not able to create "
					+ mPurchasesActive);
		}

		mPurchasesFailed = new File(workingDir, PurchaseState.FAILED.name());
		if (!Filesystem.getInstance().mkDirs(mPurchasesFailed)) {
			throw new FulfillmentException("not able to create "
					+ mPurchasesFailed);
		}

		mPurchasesCompleted = new File(workingDir, PurchaseState.COMPLETED
				.name());
		if (!Filesystem.getInstance().mkDirs(mPurchasesCompleted)) {
			throw new FulfillmentException("not able to create "
					+ mPurchasesCompleted);
		}

		mPurchasesInterrupted = new File(workingDir,
				PurchaseState.INTERRUPTED.name());
		if (!Filesystem.getInstance().mkDirs(mPurchasesInterrupted)) {
			throw new FulfillmentException("not able to create "
					+ mPurchasesInterrupted);
		}

		mActivePurchases = new CopyOnWriteArrayList<ActivePurchase>();
		mExec = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(
				1, new NamedThreadFactory("xtci_purchasing", 5)));

		// any purchase still active from a former run is moved to interrupted
		moveAllPurchases(PurchaseState.ACTIVE, PurchaseState.INTERRUPTED);

	}

	/**
	 * Renames every entry of folder a to the same name inside folder b. It stops with
	 * FulfillmentException at the first rename that fails, and entries already moved stay moved.
	 */
	private void moveAllPurchases(PurchaseState a, PurchaseState b)
			throws FulfillmentException {
		File parentA = new File(mWorkingDir, a.name());
		File parentB = new File(mWorkingDir, b.name());
		for (File f : parentA.listFiles()) {
			File target = new File(parentB, f.getName());
			if (!f.renameTo(target)) {
				throw new FulfillmentException("cannot move " + f + "=>"
						+ target);
			}
		}

	}

	/**
	 * Tries renameTo up to MAX_TRIES times, pausing one second after each failure, then makes one
	 * last attempt: eleven attempts and about ten seconds of waiting in the worst case. A final
	 * failure is wrapped in a RuntimeException, so callers such as the future callbacks, which
	 * cannot throw checked exceptions, still see it.
	 */
	private void movePurchase(String id, PurchaseState from, PurchaseState to) {
		File fromF = new File(new File(mWorkingDir, from.name()), id);
		File toF = new File(new File(mWorkingDir, to.name()), id);
		final int MAX_TRIES = 10;

		for (int i = 0; i < MAX_TRIES; i++) {
			if (fromF.renameTo(toF)) {
				logger.info("move successfully: " + fromF + " -> "
						+ toF);
				return;
			} else {
				logger.warn("not able to move purchase, give GC some time to remove open but unused fds from faulty plugins...");
				try {
					// As the warning says, the GC request lets unreachable objects that still hold
					// file handles be collected before the next rename attempt.
					System.gc();
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		try {
			if (!fromF.renameTo(toF)) {
				throw new FulfillmentException("cannot move " + fromF
						+ "=>" + toF);
			}
		} catch (FulfillmentException e) {
			throw new RuntimeException("failed move of " + id, e);
		}
	}

	/**
	 * allows you to pause the order finish step later for resuming as a new
	 * interrupted purchase. Note that this can only be applied if the uploads
	 * completed successfully
	 * 
	 * @param id
	 *            id of the purchase to pause OrderFinish
	 * @param delayed
	 *            to delay or not
	 */
	public void setDelayOrderFinishOf(String id, boolean delayed) {
		// An unknown id is ignored silently, unlike cancel, which throws. Only the first entry
		// with a matching id is changed.
		if (id == null)
			throw new IllegalArgumentException("id cannot be null");

		for (ActivePurchase a : mActivePurchases) {
			if (id.equals(a.purchaseId)) {
				// The flag is read by the job's checkDelayOrderFinish once all uploads are done,
				// so setting it after the finish step has started has no effect on that purchase.
				a.purchaseJob.setDelayOrderFinish(delayed);
				return;
			}
		}

	}

	/**
	 * Tries to cancel the given purchase id.
	 * 
	 * @param id
	 *            the purchase id
	 * @param mayInterrupt
	 *            indicates whether interruption of the running thread is
	 *            allowed.
	 */
	public void cancel(String id, boolean mayInterrupt) {
		if (id == null)
			throw new IllegalArgumentException("id cannot be null");

		for (ActivePurchase a : mActivePurchases) {
			if (id.equals(a.purchaseId)) {
				// Cancelling the future makes the job's isCancelled return true. The job checks
				// this in repeatOrDie's retry, after each form payment and in the upload progress
				// callbacks, and then stops through a FulfillmentCancellationException.
				a.getFuture().cancel(mayInterrupt);
				return;
			}
		}
		throw new IllegalArgumentException(
				"no such active order to cancel " + id);

	}

	/**
	 * Starts the purchase of the given calculations and returns its purchase id.
	 */
	public String purchase(CartOrderpartsCalculations calculations,
			XTCIService srv, boolean checkForDuplicates)
			throws FulfillmentException {
		// The job, including its folder, is created on the caller's thread, so the returned id is
		// known before the job starts. getResult can then wait for it.
		PurchaseJob task = create(calculations, mWorkspace, srv,
				checkForDuplicates);
		fulfill(task);
		return task.getId();
	}

	/**
	 * Blocks until the job ends. It works only while the purchase is still listed; the completion
	 * callbacks remove the entry, so a call made after that throws IllegalArgumentException
	 * instead of returning the result.
	 */
	public PurchaseResult getResult(String id) throws InterruptedException,
			ExecutionException {
		ActivePurchase a = getActivePurchase(id);
		if (a == null)
			throw new IllegalArgumentException("no such active order " + id);
		return a.getFuture().get();
	}

	/**
	 * Returns null when no entry matches. It calls equals on each entry's id, so every listed
	 * entry needs an id, which fulfill sets before adding the entry.
	 */
	ActivePurchase getActivePurchase(String id) {
		for (ActivePurchase a : mActivePurchases) {
			if (a.getPurchaseId().equals(id))
				return a;
		}
		return null;
	}

	/**
	 * The deletion runs as a GCD task, not on mExec, so it can overlap a running purchase. The
	 * returned future completes once every entry of INTERRUPTED has been deleted.
	 */
	public ListenableFuture<Void> removeAllInterruptedPurchases() {
		return GCD.submit("remove all interrupted", new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				for (File f : mPurchasesInterrupted.listFiles()) {
					// TODO this may throw a NPE if something goes wrong
					if (f.isDirectory()) {
						Filesystem.getInstance().deleteRecursive(f);
					} else {
						Filesystem.getInstance().delete(f);
					}

				}
				return null;
			}
		});

	}

	/**
	 * Tries to re-fulfill the interupted purchase with the given id.
	 * 
	 * @param id
	 */
	public void resumeInterruptedPurchase(String id)
			throws FulfillmentException {
		// resume moves the folder from INTERRUPTED back to ACTIVE before the job is queued, so the
		// completion callbacks find it under ACTIVE like a new purchase.
		PurchaseJob task = resume(mWorkspace, id);
		fulfill(task);

		return;
	}

	/**
	 * Executes the given purchase job and registers appropriate callbacks to
	 * add/remove from running jobs and eventually copy the data to another file
	 * 
	 * @param task
	 * @return
	 */
	private ListenableProgressFuture<Void, PurchaseResult> fulfill(
			PurchaseJob task) {
		// The entry is added with its id and job before submit, so a queued purchase already
		// appears in getActivePurchases and can be looked up by id.
		final ActivePurchase purContext = new ActivePurchase();
		purContext.setPurchaseId(task.getId());
		mActivePurchases.add(purContext);

		purContext.setPurchaseJob(task);
		ListenableProgressFuture<Void, PurchaseResult> fut = mExec
				.submit(task);
		purContext.setFuture(fut);

		// The two callbacks share the cleanup order: first drop the entry from the active list,
		// then move the folder out of ACTIVE or delete it, depending on mKeepPurchases.
		fut.addCallback(new FutureCallback<PurchaseResult>() {
			private void removeFromActiveFutures() {
				mActivePurchases.remove(purContext);
			}

			@Override
			public void onSuccess(PurchaseResult result) {
				logger.info("purchase is complete and successful");
				removeFromActiveFutures();

				// A successful purchase goes to COMPLETED; the failure branch below sends the
				// folder to FAILED instead.
				if (mKeepPurchases) {
					movePurchase(task.getId(), PurchaseState.ACTIVE,
							PurchaseState.COMPLETED);
				} else {
					Filesystem.getInstance().deleteRecursive(
							getUIDFolder(task.getId()));
				}

			}

			@Override
			public void onFailure(Throwable t) {
				t.printStackTrace();
				logger.warn("failed to purchase", t);
				removeFromActiveFutures();

				if (task.getId() != null) {
					if (mKeepPurchases) {

						movePurchase(task.getId(), PurchaseState.ACTIVE,
								PurchaseState.FAILED);
					} else {
						Filesystem.getInstance().deleteRecursive(
								getUIDFolder(task.getId()));
					}

				}

			}
		});

		return fut;
	}

	/**
	 * Draws random UUIDs until one has no folder under any of the four state folders, so a new
	 * purchase never reuses another purchase's folder name.
	 */
	private String nextRealUID() {
		String uid = UUID.randomUUID().toString();
		while (getUIDFolder(uid) != null) {
			uid = UUID.randomUUID().toString();
		}
		return uid;
	}

	/**
	 * Checks ACTIVE, FAILED, INTERRUPTED and COMPLETED in that order and returns the first folder
	 * that exists, or null if none does. The success and failure callbacks delete through this
	 * lookup, so an id present in two states loses the ACTIVE copy first.
	 */
	private File getUIDFolder(String id) {
		File f = new File(mPurchasesActive, id);
		if (f.exists()) {
			return f;
		}

		f = new File(mPurchasesFailed, id);
		if (f.exists()) {
			return f;
		}

		f = new File(mPurchasesInterrupted, id);
		if (f.exists()) {
			return f;
		}

		f = new File(mPurchasesCompleted, id);
		if (f.exists()) {
			return f;
		}

		return null;

	}

	/**
	 * Returns the names of all entries in INTERRUPTED, which are purchase ids. Files and folders
	 * are both included, in whatever order listFiles gives.
	 */
	public List<String> getInterruptedPurchases() {
		ArrayList<String> ids = new ArrayList<String>();
		for (File f : mPurchasesInterrupted.listFiles()) {
			ids.add(f.getName());
		}

		return ids;
	}

	Purchase getPurchase(String id) {
		getUIDFolder(id);
		// TODO load my data from metadatafile and notify if file dir is not
		// consistent

		throw new NotYetImplementedException();

	}

	/**
	 * Returns a snapshot of ids in insertion order; an entry without an id is shown as
	 * "<pending>".
	 */
	public List<String> getActivePurchases() {
		List<String> list = new ArrayList<String>();
		for (ActivePurchase ctx : mActivePurchases) {
			if (ctx.getPurchaseId() != null) {
				list.add(ctx.getPurchaseId());
			} else {
				list.add("<pending>");
			}

		}
		return list;
	}

	/**
	 * shutdown lets the running job and all queued jobs finish. The ten-day awaitTermination
	 * effectively blocks until they do. The path is released from secureCheck only afterwards, and
	 * also when the wait is interrupted, so a new processor may then claim the same directory.
	 */
	public void destroy() {
		mExec.shutdown();
		try {
			mExec.awaitTermination(10L, TimeUnit.DAYS);
		} catch (InterruptedException e) {
			LoggerFactory.getLogger(getClass()).error(
					"failed to terminate", e);
		}

		synchronized (secureCheck) {
			secureCheck.remove(mWorkingDir.getAbsolutePath());
		}

	}

	/**
	 * Copies credentials, session info, server and client data and the XTCI request and response
	 * callbacks out of srv. The job later builds its own XTCIService objects on the pool thread
	 * from these copies. Only one of password or OAuth token is set, chosen by usesOAuthToken; the
	 * declare step prefers the token when it is non-null.
	 */
	private PurchaseJob create(CartOrderpartsCalculations calculations,
			CWWorkspace workspace, XTCIService srv, boolean checkForDuplicates)
			throws FulfillmentException {
		PurchaseJob task = new PurchaseJob();
		task.mCart = calculations;
		task.mId = nextRealUID();
		task.mWorkingDir = new File(mPurchasesActive, task.mId);
		task.mResume = false;
		task.mWorkspace = workspace;
		// Production output goes into the job's own purchase folder, which processNew empties and
		// recreates before producing.
		task.mProductionSettings = new XTCIBuilderProducer.ProductionSettings(
				task.mWorkingDir, 1.0f, null, 90, true);
		task.mCWResources = mCWResources;
		task.mOldSessionInfo = srv.getSessionInfo();
		task.mUserLogin = srv.getLoginName();
		task.mCheckForDuplicateOrders = checkForDuplicates;
		if (!srv.usesOAuthToken()) {
			task.mUserPwd = srv.getLoginPassword();
		} else {
			task.mOAuthToken = srv.getOAuthToken();
		}
		task.mClientData = srv.getClientData();
		task.mServerData = srv.getServerData();
		task.mXtciRequestCallback = srv.getBackingXTCI().getRequestCallback();
		task.mXtciResponseCallback = srv.getBackingXTCI().getResponseCallback();

		// nextRealUID made sure this folder did not exist yet, so a failed mkDirs points to an
		// access problem and aborts the purchase before it is queued.
		if (!Filesystem.getInstance().mkDirs(task.mWorkingDir)) {
			throw new FulfillmentException("cannot access "
					+ task.mWorkingDir);
		}
		System.out.println("producing in: " + task.mWorkingDir);
		return task;
	}

	/**
	 * Lets repeatOrDie wrap steps that throw checked exceptions; the Input argument is passed
	 * unchanged on every retry.
	 */
	public interface FunctionWithException<Input, Result> {
		public Result apply(Input in) throws Exception;
	}

	/**
	 * The work of one purchase, run on mExec. It holds only values copied in by create or resume,
	 * and it talks to the user interface only through mFrontendService, which is looked up at the
	 * start of call.
	 */
	private static class PurchaseJob extends
			ProgressCallable<Void, PurchaseResult> {

		private CartOrderpartsCalculations mCart;
		private boolean mCheckForDuplicateOrders;
		private String mId;
		private boolean mResume;
		private XTCIBuilderProducer.ProductionSettings mProductionSettings;
		private File mWorkingDir;
		private List<ResumeData> mResumeData;
		private CWResources mCWResources;
		private XTCIFulfillmentFrontendService mFrontendService;
		private CWWorkspace mWorkspace;
		private String mUserLogin;
		private String mUserPwd;
		private String mOAuthToken;
		private SessionInfo mOldSessionInfo;
		private XTCIServerData mServerData;
		private XTCIClientData mClientData;
		/**
		 * Holds the delay flag and also serves as the monitor for wait and notifyAll between
		 * setDelayOrderFinish on a caller thread and checkDelayOrderFinish on the pool thread.
		 */
		private AtomicBoolean mDelayOrderFinish = new AtomicBoolean();
		private Function<String,Void> mXtciRequestCallback;
		private Function<String,Void> mXtciResponseCallback;
		/**
		 * The last ProducerProgress seen by signalProgress. It is updated whether or not that
		 * progress was forwarded, and shouldNotifyProducerProgress compares each new one against
		 * it.
		 */
		private ProducerProgress mLastNotifiedProducerProgress;

		/**
		 * Collects the content id of each order position's payload. Positions without a payload
		 * are skipped, and the TreeSet sorts the ids and drops duplicates. The cast requires every
		 * non-null payload to be an Order.
		 */
		public Set<String> getIndiviualWDYPayloadsAsStrings(
				OrderDeclarationRequest decl)
		{
			Set<String> payloadStrings = new TreeSet<String>();
			
			/*
			 * parse the declaration order to determine belonging works
			 */
			for(OrderPosition position : decl.getOrderPositions())
			{
				Order payload = (Order) position.getWdyOrderPayload();
				if(payload != null)
				{
					payloadStrings.add(payload.getContentId());
				}
			}
			
			return payloadStrings;
		}
		
		/**
		 * is there something related to the {@link GroupProducerProgress} and the current one is not
		 * also, we shoud not tell the UI about it, because we have to wait until the Layer has been produced.
		 * Also, sometimes we just get an ProducerProgress only so we have to be able to distinguish between a change of the projectId or something else to 
		 * be triggered to the UI.
		 */
		private boolean shouldNotifyProducerProgress(ProducerProgress current) {
			// Traced case by case: the first progress is always sent; a switch between group and
			// print kinds is sent; a change of project id is sent; after a print, the same project
			// is sent again. Only a group following a group of the same project with the same
			// GroupId reference is held back. Example: group(p1,g1) is sent, the same g1 object
			// again is held back, and group(p1,g2) is sent. The group ids are compared with !=, so
			// equal but distinct GroupId objects count as a change.
			if (mLastNotifiedProducerProgress == null) {
				return true;
			}

			if (mLastNotifiedProducerProgress instanceof GroupProducerProgress && current instanceof PrintProducerProgress)
			{
				return true;
			}
			if ( mLastNotifiedProducerProgress instanceof PrintProducerProgress && current instanceof GroupProducerProgress)
			{
				return true;
			}

			if (!current.getPrjId().equals(mLastNotifiedProducerProgress.getPrjId())) {
				return true;
			}

			if (mLastNotifiedProducerProgress instanceof GroupProducerProgress) {
				if (((GroupProducerProgress)mLastNotifiedProducerProgress).getCurrentGrpId() != ((GroupProducerProgress)current).getCurrentGrpId()) {
					return true;
				}
			} else {
				return true;
			}

			return false;
		}


		/**
		 * Stamps the purchase id and then dispatches on the progress type. Video goes to
		 * onProgress unchanged, area to notifyProducedArea, other producer progress to
		 * notifyProduced when shouldNotifyProducerProgress allows, and anything else to onProgress
		 * after scaling. Scaling is (min(1, progress) + stage.order) / SIZE with SIZE 2. Example:
		 * PREPARE at 0.6 gives 0.3, and UPLOAD at 0.5 gives 0.75.
		 */
		private void signalProgress(FulfillmentProgress progress) {

			progress.setPurchaseId(mId);
			if (progress instanceof VideoProducerProgress) {
				mFrontendService.onProgress(progress);
			}
			else if (progress instanceof AreaProducerProgress) {
				mFrontendService.notifyProducedArea((AreaProducerProgress)progress);
			}
			else if (progress instanceof ProducerProgress) {
				ProducerProgress currentProgress = (ProducerProgress)progress;

				if (shouldNotifyProducerProgress(currentProgress)) {
					mFrontendService.notifyProduced(currentProgress);
				}

				// Assigned even when nothing was sent, so repeated updates for the same group keep
				// being held back.
				mLastNotifiedProducerProgress = currentProgress;


				// Print progress is also forwarded as overall progress, scaled like plain progress
				// below, whether or not notifyProduced fired for it.
				if (progress instanceof PrintProducerProgress) {
					// send the progress of the current print as progress to the ui
					float p;
					p = Math.min(1.0f, progress.getProgress());
					p += progress.getCurrentStage().order;
					progress.setProgress(p / PurchaseProgressStage.SIZE);
					mFrontendService.onProgress(progress);
				}
			}
			else {
				// just calculate the percentage as we really don't have any progresses here...
				float p;
				p = Math.min(1.0f, progress.getProgress());
				p += progress.getCurrentStage().order;
				progress.setProgress(p
						/ PurchaseProgressStage.SIZE);
				mFrontendService.onProgress(progress);
			}
		}

		private void signalComplete(PurchaseResult result, Map<DTOrderInformation.CWOrderInfomation, Set<String>> orderInformationToProjectIdsMap, String session) {
			mFrontendService.onPurchaseComplete(result, orderInformationToProjectIdsMap, session);
		}

		public PurchaseJob() {

		}

		@Override
		public PurchaseResult call() throws Exception {
			// Looked up again on every call, so the frontend endpoint must be registered on the
			// standard bus before a job runs; every later step calls it.
			mFrontendService = MessageBusFactory.getStandardBus().getService(
					MBUS_FULFILLMENT_FRONTEND_SERVICE,
					XTCIFulfillmentFrontendService.class);
			if (mResume) {
				return resume();
			}

			return processNew();
		}

		private PurchaseResult resume() throws FulfillmentException {
			throw new NotYetImplementedException();
		}


		/**
		 * The flag is set and notifyAll is called under the same monitor that
		 * checkDelayOrderFinish waits on, so a waiting job wakes up and rechecks the flag.
		 */
		public void setDelayOrderFinish(boolean enabled) {
			synchronized (mDelayOrderFinish) {
				mDelayOrderFinish.set(enabled);
				mDelayOrderFinish.notifyAll();
			}
		}

		/**
		 * Call this only from thread code not from UI
		 * @throws InterruptedException
		 */
		protected void checkDelayOrderFinish() throws InterruptedException {
			// The loop rechecks the flag after every wake-up. While it waits it blocks the only
			// pool thread, so all other queued purchases wait too.
			synchronized (mDelayOrderFinish) {
				while (mDelayOrderFinish.get()) {
					mDelayOrderFinish.wait();
				}
			}
		}


		@SuppressWarnings("unchecked")
		private PurchaseResult processNew() throws Exception {
			// Deleting and recreating the base folder makes production start empty, even if the
			// folder held earlier output.
			Files.delete(mProductionSettings.getBaseFolder());
			Files.mkdirs(mProductionSettings.getBaseFolder());

			// The cart properties supply the payment method and delivery type for the final
			// PurchaseResult.
			CEWECartProperties cProps = new CEWECartProperties(mCart.getOriginalCart().getProperties());

			final XTCIBuilderProducer producer = new XTCIBuilderProducer(
				mWorkspace, mCWResources, mProductionSettings);

			// TODO this is a asynchronous approach but we cannot apply this
			// to
			// hierarchical tasks, how to do this?
			ProgressCallback<FulfillmentProgress> producerCallback = new ProgressCallback<FulfillmentProgress>() {
				@Override
				public void interrupt() {

				}

				@Override
				public boolean isInterrupted() {
					// Reports the job's cancellation, so the producer can stop producing once the
					// future is cancelled.
					return isCancelled();
				}

				@Override
				public void notifyProgress(FulfillmentProgress pr) {
					// Every producer progress is tagged PREPARE, so plain progress lands in the
					// first half of the overall range after scaling.
					signalProgress(pr.setCurrentStage(PurchaseProgressStage.PREPARE));
				}

			};


			// Merges the parts of all orders per article content id, adding up quantities and
			// gross costs. Example: article A with quantity 2 and cost 10 in one order and
			// quantity 1 and cost 5 in another gives one entry with quantity 3 and price 15.
			Map<String, XTCIArticleOrder> orderMap = new HashMap<String, XTCIArticleOrder>();

			// One content id per cart order, in cart order. They are sent with notifyOrders and
			// also feed the order hash.
			List<String> work_ids = new ArrayList<String>();
			for(OrderWithPartsCalculation calc : mCart.getOrders())
			{
				work_ids.add(calc.getContentId());

				for(OrderPartCalculation part : calc.getParts())
				{
					if(orderMap.get(part.getContentId()) == null)
					{
						XTCIArticleOrder order = new XTCIArticleOrder(part.getContentId(), part.getQuantity(), part.getCost().getGross());
						orderMap.put(part.getContentId(), order);
					}
					else
					{
						orderMap.get(part.getContentId()).update(part.getQuantity(), part.getCost().getGross());
					}
				}
			}

			mFrontendService.notifyOrders(work_ids);

			// Producing declarations is retried as long as the frontend agrees, and each attempt
			// first resets the reported progress to 0.
			List<OrderDeclarationRequest> decls = repeatOrDie(
					new FunctionWithException<Cart, List<OrderDeclarationRequest>>() {

						@Override
						public List<OrderDeclarationRequest> apply(Cart in)
								throws Exception {
							producerCallback
									.notifyProgress(new FulfillmentProgress()
											.setProgress(0));

							return producer
									.createOrderdeclarations(in, producerCallback, mCheckForDuplicateOrders);
						}

					}, mCart.getOriginalCart());

			// repeatOrDie passes the same XTCIService object on every retry, so the contains check
			// keeps one entry per declaration. That keeps services index-aligned with decls and
			// declarations, which the upload and finish loops rely on.
			List<XTCIService> services = new ArrayList<XTCIService>();
			// declare all, service is also a producer and validates our
			// input
			List<OrderDeclarationResponse> declarations = new ArrayList<OrderDeclarationResponse>();
			List<XTCIPurchase> declarationResults = new ArrayList<XTCIPurchase>();

			Map<DTOrderInformation.CWOrderInfomation, Set<String>> orderInformationToProjectIdsMap = new HashMap<DTOrderInformation.CWOrderInfomation, Set<String>>();

			try {
				// Computed once, from the first declaration whose hash succeeds, and shared by
				// every key in orderInformationToProjectIdsMap.
				String orderHash = null;
				for (final OrderDeclarationRequest decl : decls) {
					// Each declaration gets a fresh XTCI and its own XTCIService session, wired to
					// the same request and response callbacks taken from the caller's service.
					XTCI xtci = new XTCIImpl();
					xtci.setRequestCallback(mXtciRequestCallback);
					xtci.setResponseCallback(mXtciResponseCallback);

					final OrderDeclarationResponse declaration = repeatOrDie(
							new FunctionWithException<XTCIService, OrderDeclarationResponse>() {

								@Override
								public OrderDeclarationResponse apply(
										XTCIService srv) throws Exception {
									// Connects and logs in on every attempt if the session is not
									// logged in yet, so a retry after a dropped connection starts
									// over cleanly.
									srv.connect();
									if (!srv.isLoggedIn()) {
										if (mOAuthToken != null) {
											srv.loginWithToken(mUserLogin,
													mOAuthToken);
										} else {
											srv.login(mUserLogin, mUserPwd);
										}

									}
									if (!services.contains(srv)) {
										services.add(srv);
									}

									// The producer adjusts the cart data against the live service
									// before this declaration is sent.
									producer.modifyPostDeclaration(
											mCart.getOriginalCart(), srv,
											Collections.asList(decl));

									// On an XTCIException the frontend decides through
									// disableDuplicateCheck. If it returns true, the check flag is
									// cleared and the declaration is sent once more; otherwise the
									// exception goes to repeatOrDie. The cleared flag stays on
									// decl for later retries.
									try {
										return srv.declareOrder(decl);
									}
									catch(XTCIException e) {
										// try again, but here without the duplicate check
										if (mFrontendService.disableDuplicateCheck(e)) {
											decl.setCheckForDuplicates(false);
											return srv.declareOrder(decl);
										}

										throw e;
									}

								}

							}, new XTCIService(xtci, mServerData, mClientData,
									mOldSessionInfo));

					declarations.add(declaration);


					// Hashes the concatenated work ids followed by the server timestamp's string
					// form, using SHA-256 over UTF-8. The width is two hex digits per byte: 32
					// bytes give "%064x", a 64-character lowercase string whose leading zeros are
					// kept.
					if (orderHash == null) {
						String wdyOrderPayloadString = "";
						try {
							for(String workId : work_ids) {
								wdyOrderPayloadString += workId;
							}

							/*
							 * use server timestamp time
							 */
							if(declaration.getServerTimestamp() != null) {
								wdyOrderPayloadString += declaration.getServerTimestamp();
							}

							// calculate hash of main order
							MessageDigest digest = MessageDigest.getInstance("SHA-256");
							digest.update(wdyOrderPayloadString.getBytes("UTF-8"));

							byte[] bytes = digest.digest();	

							BigInteger bi = new BigInteger(1, bytes);
							orderHash = String.format("%0" + (bytes.length << 1) + "x", bi);

						} catch (Exception e) {
							LoggerFactory.getLogger(getClass()).error("Could not add projectId to orderInformationToProjectIdsMap!");
							// Skips the map entry for this declaration only; the declaration is
							// already in declarations, and orderHash stays null so the next
							// declaration tries again.
							continue;
						}
					}



					// FIXME Problematic call!? Maybe receive the projectIds via the FullfillmentProgress?
					try {
						// which are all the involved work ids?
						Set<String> payloadStrings = getIndiviualWDYPayloadsAsStrings(decl);

						// TODO try to assign every order suborder to order
						// positions?
						
						/**
						 * order information is just for order_suborders so we do not tell this until the order is
						 * finished and completed. After this point it is too late anyway later
						 */
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

						// The key holds the order id, the server timestamp formatted in the
						// default time zone, and the hash; the value holds the content ids. A
						// missing timestamp or id throws here and is only logged, so the purchase
						// goes on.
						orderInformationToProjectIdsMap.put(new DTOrderInformation.CWOrderInfomation(declaration.getContent().getOrderId().getValue(),formatter.format(declaration.getServerTimestamp()),orderHash), payloadStrings);

					}
					catch(Exception ex) {
						// just to be sure if another mayby order structure would throw an exception, just trap
						// so we get no damage to the actual order prozess of the cart
						LoggerFactory.getLogger(getClass()).error("Could not add projectId to orderInformationToProjectIdsMap!");
					}

				}

				// Runs after all declarations, before any payment or upload, so a mismatch stops
				// the purchase before money is taken.
				validateSum(declarations);

				// One slot per declaration. It stays null for declarations without an upfront form
				// payment, which later makes finishOrder be called without a query.
				ProviderResponse[] providerResponses = new ProviderResponse[declarations.size()];
				// prepare

				/*
				 * Progress callback objects
				 */
				final RefLong totalBytesToUpload = new RefLong();

				// Adds up the declared bytes of all declarations before uploading; this total is
				// the denominator of the upload progress.
				for (int i = 0; i < declarations.size(); i++) {
					final OrderDeclarationResponse declaration = declarations
							.get(i);
					final OrderDeclarationRequest decl = decls.get(i);
					final int orderNo = i + 1;


					// how much you want to upload altogether
					totalBytesToUpload.add(decl.getDeclaredBytesToUpload());

					repeatOrDie(new FunctionWithException<OrderDeclarationResponse, Void>() {

						@Override
						public Void apply(OrderDeclarationResponse declaration)
								throws Exception
						{
							// must be paid
							// TODO not covered by this assertion are
							// payment from user credit data
							// or paypal or other, which is even better

							Set<String> payloadStrings = getIndiviualWDYPayloadsAsStrings(decl);
							
							// Payment is needed here when a form-based URL is present and late
							// payment is absent or false. executeFormbasedPayment then blocks
							// until the frontend returns.
							if (declaration.getContent().getFormBasedPaymentURL() != null
									&& (declaration.getContent().getLatePayment() == null
									|| !declaration.getContent().getLatePayment().isValue())) {

								FormBasedPaymentData formBasedPaymentData = new FormBasedPaymentData(
										declaration
										.getContent()
										.getFormBasedPaymentURL()
										.getValue(), declaration
										.getContent()
										.getUrlSuccess()
										.getValue(), declaration
										.getContent()
										.getUrlFailure()
										.getValue());
								Money price = Money.moneyOf(mCWResources
										.getArticleProvider()
										.getCurrency(), declaration
										.getContent()
										.getBillSum()
										.getValue());
								String orderId = declaration
										.getContent()
										.getOrderId()
										.getValue();
								// current is the 1-based number of this declaration and max is the
								// total count, so the frontend can show, for example, payment 2 of
								// 3.
								int current = orderNo;
								int max = declarations.size();


								PurchaseFormPaymentContext purchaseFormPaymentContext = new PurchaseFormPaymentContext(
										formBasedPaymentData, price,
										orderId, payloadStrings, 
										current, max);

								ProviderResponse providerResponse = mFrontendService
										.executeFormbasedPayment(purchaseFormPaymentContext);

								// Checked after the payment returns. Because retry refuses when
								// cancelled, this exception ends the purchase through
								// repeatOrDie's RuntimeException.
								if (isCancelled()) {
									throw new FulfillmentCancellationException(
											"purchase has been canceled while paying");
								}

								if (providerResponse == null) {
									throw new RuntimeException(
											"payment provider is broken, returned null");
								}

								// A failed payment reaches repeatOrDie, where the frontend may
								// choose to run the whole payment step for this declaration again.
								if (!providerResponse.isSuccessful()) {
									throw new PaymentFailedException(
											providerResponse);
								} else {
									providerResponses[orderNo - 1] = providerResponse;
								}

							}

							return null;
						}

					}, declaration);

				}

				// after we have all finished declarations, we are ready to
				// process them
				persistDeclarations(decls);

				/*
				 * upload all files
				 */
				final RefLong totalBytesTransferred = new RefLong();
				// Index i selects the matching declaration and service, relying on the index
				// alignment kept while declaring.
				for (int i = 0; i < decls.size(); i++) {
							repeatOrDie(new FunctionWithException<Integer, Void>() {

								@Override
								public Void apply(Integer index) throws Exception
								{
									final OrderDeclarationResponse declaration = declarations
											.get(index);
									XTCIService srv = services.get(index);

									// startUpload returns the pending uploads; missing content or
									// a missing upload list means there is nothing to upload.
									UploadCtrlResponse resp = srv
											.startUpload();

									boolean hasUploadsLeft = resp.getContent() != null
											&& resp.getContent()
											.getUploads() != null;

									// canOrderEmpty returns true, so a declaration without uploads
									// goes straight to finishUpload instead of failing.
									if (!hasUploadsLeft && !canOrderEmpty()) {
										throw new IllegalStateException(
												"got a declaration with no files to upload, not expected this");
									}

									if (hasUploadsLeft) {
										for (final Upload upload : resp
												.getContent()
												.getUploads()) {
											/*
											 * size of file on disk for
											 * determining the transferred byte length during upload
											 */
											final long onlyFileSize = new File(
													upload.getFilename()
															.getValue())
													.length();


											srv.uploadEntity(
													upload,
													new ProgressCallback<ProgressByteStream.ProgressBytes>() {

														@Override
														public void interrupt() {
														}

														@Override
														public boolean isInterrupted() {
															return isCancelled();
														}

														// TODO getting also
														// the current
														// uploaded file
														// would enable to show
														// text to the user
														@Override
														public void notifyProgress(
																ProgressByteStream.ProgressBytes context) {
															// Worked example: with 1000 total bytes, 400 already
															// transferred and a 200-byte file half sent,
															// fileBytes is 100 and p is 500/1000 = 0.5, which
															// signalProgress maps to 0.75 overall.
															float p = (float) context
																	.getTransferred()
																	/ (float) context
																	.getTotal();
															int fileBytes = (int) (onlyFileSize * p);
															p = (float) (totalBytesTransferred
																	.get() + fileBytes)
																	/ (float) totalBytesToUpload
																	.get();

															FulfillmentProgress fulfillmentProgress = new FulfillmentProgress()
																	.setCurrentStage(PurchaseProgressStage.UPLOAD)
																	.setProgress(p);

															signalProgress(fulfillmentProgress);
														}

													});
											// The counter advances only after a file has finished
											// uploading, so in-flight bytes come from the callback
											// alone.
											totalBytesTransferred
													.add(onlyFileSize);
										}
									}
									// After finishUpload, a second startUpload must report no
									// pending uploads; otherwise an InternalError is thrown, which
									// repeatOrDie catches as a Throwable and may retry.
									srv.finishUpload();

									// sanity test
									UploadCtrlResponse resp2 = srv
											.startUpload();
									if ((resp2.getContent() != null && resp2
											.getContent().getUploads() != null && resp2
											.getContent().getUploads().size() != 0)) {
										throw new InternalError(
												"expected that upload was complete: "
														+ resp2.getContent()
														.getUploads()
														.size());
									}

									return null;
								}

						}, i);
				}

				/*
				 * eventually wait or not for order finishing
				 */
				try {

					// Waits here while a delay is set; an interrupt is swallowed and the
					// cancellation check below decides whether to go on.
					checkDelayOrderFinish();

				} catch (InterruptedException e) {
				}
				if (isCancelled()) {
					throw new FulfillmentCancellationException(
							"purchase has been cancelled");
				}

				// Set to true once any finish response carries a payment section; it is reported
				// in the result.
				boolean latePayment = false;

				List<OrderFinishResponse> finishData = new ArrayList<OrderFinishResponse>();
				for (int i = 0; i < decls.size(); i++) {
					final OrderDeclarationResponse declaration = declarations
							.get(i);

					final int index = i;

					repeatOrDie(
							new FunctionWithException<Integer, Void>() {

								@Override
								public Void apply(Integer idx) throws Exception {

									// Pairs declaration idx with cart order idx, so producer
									// declarations must come in the same order as
									// mCart.getOrders().
									int orderPositionCount = mCart
											.getOrders().get(idx)
											.getCount();

									String productId = mCart.getOrders()
											.get(idx).getContentId();

									XTCIPurchase purchase = new XTCIPurchase(
											declaration.getContent().getOrderId()
											.getValue(), Money.moneyOf(mCWResources
													.getArticleProvider()
													.getCurrency(),
													declaration.getContent().getBillSum()
													.getValue()), productId,
													orderPositionCount);

									// FIXME implement late payment for user defined credit cards
									ProviderResponse payment = providerResponses[idx];
									// Without a stored payment response the order is finished
									// plainly; otherwise the query part of the provider's redirect
									// URL is passed to finishOrder.
									if (payment == null) {

										// order
										OrderFinishResponse res = services.get(idx)
												.finishOrder();
										finishData.add(res);

									} else {
										URL url = new URL(payment
												.getRedirectURL());
										String query = url.getQuery();
										OrderFinishResponse res = services.get(idx)
												.finishOrder(query);
										finishData.add(res);
									}

									// A purchase is recorded only after its finishOrder call
									// returns.
									declarationResults.add(purchase);
									return null;
								}

							}, index);
				}
				// Late payments are handled after all orders are finished, one per finish response
				// that has a payment section.
				for (int i = 0; i < finishData.size(); i++) {

					if (finishData.get(i).getContent().getPayment() != null) {
						repeatOrDie(
								new FunctionWithException<OrderFinishResponse, Void>() {

									@Override
									public Void apply(OrderFinishResponse data)
											throws Exception {
										String paymentUrl = data.getContent().getPayment().getPaymentUrl().getValue();
										String successUrl = "";
										String failureUrl = "";

										List<OrderFinishResponsePaymentReturnUrl> returnUrls = data.getContent().getPayment()
												.getReturnUrls();
										// If the first return URL is typed "success", it is the
										// success URL and the second is the failure URL; otherwise
										// the roles are swapped. A missing second entry gives "".
										// Example: a list of a failure URL and then a success URL
										// gives success = second and failure = first.
										if (returnUrls != null && !returnUrls.isEmpty()) {
											String second = returnUrls.size() > 1 ? returnUrls.get(1).getValue() : "";
											if (returnUrls.get(0).getType().equals("success")) {
												successUrl = returnUrls.get(0).getValue();
												failureUrl = second;
											} else {
												successUrl = second;
												failureUrl = returnUrls.get(0).getValue();
											}
										}

										// Without return URLs no payment form is shown, yet
										// latePayment is still set to true below.
										if (data.getContent().getPayment()
												.getReturnUrls() != null) {
											FormBasedPaymentData formBasedPaymentData = new FormBasedPaymentData(
													paymentUrl, successUrl,
													failureUrl);

											String orderId = data.getContent()
													.getOrderId().getValue();

											// The late payment carries no price or project ids,
											// and its declaration number is 0.
											PurchaseFormPaymentContext purchaseFormPaymentContext = new PurchaseFormPaymentContext(
													formBasedPaymentData, null,
													orderId, null,0,
													declarations.size());

											ProviderResponse providerResponse = mFrontendService
													.executeFormbasedPayment(purchaseFormPaymentContext);

											if (isCancelled()) {
												throw new FulfillmentCancellationException(
														"purchase has been canceled while paying");
											}

											if (providerResponse == null) {
												throw new RuntimeException(
														"payment provider is broken, returned null");
											}

											// A failed late payment reaches repeatOrDie, where the
											// frontend may choose to run the payment form again.
											if (!providerResponse.isSuccessful()) {
												throw new LatePaymentFailedException(
														providerResponse);
											}
										}

										return null;
									}

								}, finishData.get(i));

						Log.d(getClass(), "payment-url: " + finishData.get(i).getContent().getPayment().getPaymentUrl());


						if (finishData.get(i).getContent().getPayment().getReturnUrls() != null) {
						for (OrderFinishResponsePaymentReturnUrl url : finishData
								.get(i).getContent().getPayment()
								.getReturnUrls()) {
							Log.d(getClass(), "return-url: (type "
									+ url.getType() + " , value "
									+ url.getValue());
						}
						}
						latePayment = true;
					}
				}

				// those will be reported in a bill
				PurchaseResult result = new PurchaseResult(
						declarationResults, new ArrayList<XTCIArticleOrder>(orderMap.values()),
						latePayment, cProps.getPaymentMethod(),
						cProps.getDeliveryType(), 
						mCart.getCost(CostType.TOTAL).getGross().subtract(mCart.getCost(CostType.TOTAL).getNet()),
						mCart.getCost(CostType.SHIPPING).getGross());


				// The result just built reports VAT as total gross minus total net and shipping as
				// shipping gross. An UPLOAD progress of 1.0 maps to (1 + 1) / 2 = 1.0, full
				// progress.
				signalProgress(new FulfillmentProgress().setProgress(1.0f)
						.setCurrentStage(PurchaseProgressStage.UPLOAD));

				// finish the order pass the result
				signalComplete(result, orderInformationToProjectIdsMap, mOldSessionInfo.getSession());

				// Sessions are closed normally only after the complete signal has been sent.
				disconnectBecauseOk(services);

				return result;

			} catch (Throwable t) {

				// unspecified failure handling
				handleLastFail(t, services);

				// Every failure, cancellation included, goes through handleLastFail and then fails
				// the future, so fulfill's onFailure moves or deletes the folder.
				throw new RuntimeException("not able to complete order", t);
			}
		}

		private void persistDeclarations(List<OrderDeclarationRequest> decls) {
		}

		private boolean canOrderEmpty() {
			return true;
		}
		

		/**
		 * This executes the given function and has an inbuilt error handling to
		 * to loop on certain user input. If the user doesnt want to retry, a
		 * RuntimeException is thrown
		 */
		private <Input, Result> Result repeatOrDie(
				FunctionWithException<Input, Result> fun, Input input)
				throws Exception {
			// Catches every Throwable, Errors included, and loops until fun succeeds or retry says
			// no. The input is reused unchanged on each attempt.
			while (true) {
				try {
					return fun.apply(input);
				} catch (Throwable t) {
					logger.warn(
							"failed to execute job", t);
					if (!retry(t)) {
						throw new RuntimeException(
								"problem occured and user don't want to retry anymore", t);
					}
				}
			}
		}

		/**
		 * Adds the bill sums as int and compares them with the cart's total gross value. Example:
		 * 1999 + 500 must equal 2499. A mismatch throws InternalError inside processNew's try,
		 * which goes to handleLastFail.
		 */
		private void validateSum(List<OrderDeclarationResponse> declarations) {
			int sum = 0;
			for (OrderDeclarationResponse decl : declarations) {
				sum += decl.getContent().getBillSum().getValue();
			}
			if (sum != mCart.getCost(CostType.TOTAL).getGross().getValue()) {
				throw new InternalError(
						"total shoppingcart sum does not match total declaration sum: "
								+ sum
								+ " vs "
								+ mCart.getCost(CostType.TOTAL).getGross()
								.getValue());
			}

		}

		/**
		 * Never retries a cancelled job; otherwise the frontend decides, typically by asking the
		 * user.
		 */
		private boolean retry(Throwable t) {
			if (isCancelled()) {
				return false;
			}
			return mFrontendService.retryAgain(t);
		}

		/**
		 * Closes the sessions and tells the frontend the purchase is cancelled. A cancelled job
		 * uses the frontend's session end reason; any other failure sends the stack trace.
		 */
		private void handleLastFail(Throwable t, List<XTCIService> services) {
			if (isCancelled()) {
				logger.warn("not able to process order",
						t);
				
				// The reason is fetched defensively; if that fails, null is passed to the
				// disconnect.
				SessionEndReason sessionEndReason = null;
				try {
					sessionEndReason = mFrontendService.getSessionEndReason();
				}
				catch(Exception ex) {
					logger.error("got no reason for sessionend", ex);
				}

				disconnectBecauseUser(services, sessionEndReason);
				mFrontendService.onPurchaseCanceled(mId, true);
			} else {
				logger.warn(
						"failed and task is cancelled", t);

				disconnectBecauseFail(services, t);

				mFrontendService.onPurchaseCanceled(mId, false);
			}
		}

		/**
		 * A failing disconnect is logged and does not stop the remaining services from being
		 * disconnected.
		 */
		private void disconnectBecauseOk(final List<XTCIService> services) {
			for (XTCIService s : services) {
				try {
					s.disconnect(null, SessionEndMode.NORMAL,
							null);
				} catch (Exception e) {
					logger.error(
							"cannot disconnect properly",
							e);
				}
			}

		}

		private void disconnectBecauseFail(final List<XTCIService> services,
				Throwable t) {
			// The full stack trace of the failure is sent as the disconnect message to every
			// service.
			String stacktrace = Objects
					.getStackTrace(t);
			for (XTCIService s : services) {
				try {
					s.disconnect(null,
							SessionEndMode.ABORTED_BY_USER, stacktrace);
				} catch (Exception e) {
					logger.error(
							"cannot disconnect properly",
							e);
				}
			}
		}

		/**
		 * Each service is disconnected with the given reason and a fixed message; failures are
		 * logged and skipped.
		 */
		private void disconnectBecauseUser(final List<XTCIService> services, SessionEndReason sessionEndReason)
		{
			for (XTCIService s : services) {
				try {
					s.disconnect(sessionEndReason,
							SessionEndMode.ABORTED_BY_USER,
							"user has canceled");
				} catch (Exception e) {
					logger.error(
							"cannot disconnect properly",
							e);
				}
			}
		}

		public String getId() {
			return mId;
		}

	}

	/**
	 * A session and its expiry, the type held in the job's mResumeData list.
	 */
	private static class ResumeData {
		private String session;
		private Date validUntil;

		public Date getValidUntil() {
			return validUntil;
		}

		public String getSession() {
			return session;
		}
	}

	/**
	 * Moves the folder from INTERRUPTED to ACTIVE first; movePurchase throws a RuntimeException if
	 * it cannot. The job gets only its id, its folder and the resume flag, and the folder must
	 * exist afterwards or a FulfillmentException is thrown.
	 */
	private PurchaseJob resume(CWWorkspace workspace, String purchaseId)
			throws FulfillmentException {
		movePurchase(purchaseId, PurchaseState.INTERRUPTED,
				PurchaseState.ACTIVE);

		PurchaseJob task = new PurchaseJob();
		task.mCart = null;
		task.mId = purchaseId;
		task.mWorkingDir = new File(mPurchasesActive, task.mId);
		task.mResume = true;

		// TODO read all metadata and also the mCart

		// test if dir is there
		if (!Filesystem.getInstance().exists(task.mWorkingDir)) {
			throw new FulfillmentException("resumed folder not there "
					+ task.mWorkingDir);
		}

		return task;
	}

	/**
	 * Links a purchase id to its job and its future, so lookups by id can reach both cancellation
	 * and the delay flag.
	 */
	static class ActivePurchase {
		private ListenableFuture<PurchaseResult> future;
		private String purchaseId;
		private PurchaseJob purchaseJob;

		public ListenableFuture<PurchaseResult> getFuture() {
			return future;
		}

		public String getPurchaseId() {
			return purchaseId;
		}

		public void setFuture(ListenableFuture<PurchaseResult> future) {
			this.future = future;
		}

		public void setPurchaseId(String purchaseId) {
			this.purchaseId = purchaseId;
		}

		PurchaseJob getPurchaseJob() {
			return purchaseJob;
		}

		void setPurchaseJob(PurchaseJob purchaseJob) {
			this.purchaseJob = purchaseJob;
		}
	}

	/**
	 * One article merged across all cart orders; processNew adds up repeated parts through update.
	 */
	public static class XTCIArticleOrder implements Serializable {

		private final String id;
		private int quantity;
		private Money price;

		public XTCIArticleOrder(String id, int quantity, Money price) {
			this.id = id;
			this.quantity = quantity;
			this.price = price;
		}

		public String getId() {
			return id;
		}

		public int getQuantity() {
			return quantity;
		}

		public Money getPrice() {
			return price;
		}

		/**
		 * Adds the quantity and the gross price of one more part to this article's totals.
		 */
		private void update(int quantity, Money price) {
			this.quantity += quantity;
			this.price = this.price.add(price);
		}

	}

	/**
	 * One finished order as reported in the result; the private constructor limits creation to the
	 * enclosing class.
	 */
	public static class XTCIPurchase implements Serializable

	{
		private final String orderId;
		private final Money billSum;

		private final String productId;
		private final int quantity;

		private XTCIPurchase(String orderId, Money billSum, String productId,
				int quantity) {
			this.orderId = orderId;
			this.billSum = billSum;
			this.productId = productId;
			this.quantity = quantity;
		}

		public String getOrderId() {
			return orderId;
		}

		public Money getBillSum() {
			return billSum;
		}

		public String getProductId() {
			return productId;
		}

		public int getQuantity() {
			return quantity;
		}

		@Override
		public String toString() {
			// Note that no separators come before productId and quantity in the output.
			return "XTCIPurchase [orderId=" + orderId + ", billSum=" + billSum
					+ "productId=" + productId + "quantity=" + quantity + "]";
		}

	}

	/**
	 * This is the work result, that may be interesting for the UI which
	 * contains the created purchases.
	 */
	public static class PurchaseResult implements java.io.Serializable {
		/**
		 * These fields are unmodifiable views of the lists passed in, so changes to the backing
		 * lists still show through.
		 */
		private final List<XTCIPurchase> purchases;
		private final List<XTCIArticleOrder> articleOrders;

		private boolean latePayment;

		private PaymentMethod paymentMethod;
		private DeliveryType deliveryType;
		private Money vat;
		private Money shippingCost;

		private PurchaseResult(List<XTCIPurchase> purchases, List<XTCIArticleOrder> articleOrders,
				boolean latePayment, PaymentMethod paymentMethod,
				DeliveryType deliveryType, Money vat, Money shippingCost) {
			this.purchases = java.util.Collections
					.unmodifiableList(purchases);
			this.articleOrders = java.util.Collections
					.unmodifiableList(articleOrders);
			this.latePayment = latePayment;
			this.paymentMethod = paymentMethod;
			this.deliveryType = deliveryType;
			this.vat = vat;
			this.shippingCost = shippingCost;
		}

		public List<XTCIPurchase> getPurchases() {
			return purchases;
		}

		public List<XTCIArticleOrder> getArticleOrders() {
			return articleOrders;
		}

		public boolean isLatePayment() {
			return latePayment;
		}

		public DeliveryType getDeliveryType() {
			return deliveryType;
		}

		public PaymentMethod getPaymentMethod() {
			return paymentMethod;
		}
		
		public Money getVat() {
			return vat;
		}

		public Money getShippingCost() {
			return shippingCost;
		}
	}

	/*
	 * just a fictional source or target class of all (any) Purchase Task
	 */
	public static class Purchase {
		private String mId;
		private CartOrderpartsCalculations mCalculations;
		private PurchaseState mState;

		public CartOrderpartsCalculations getCart() {
			return mCalculations;
		}

		public String getId() {
			return mId;
		}

		public PurchaseState getState() {
			return mState;
		}
	}

	/**
	 * Each constant name is also a folder name on disk, so renaming a constant changes the folder
	 * layout and hides folders written under the old name.
	 */
	public enum PurchaseState {
		ACTIVE, COMPLETED, FAILED, INTERRUPTED
	}

	public static class FulfillmentException extends Exception {
		private static final long serialVersionUID = 7193171255922535007L;

		public FulfillmentException() {
			super();
		}

		public FulfillmentException(String message, Throwable cause) {
			super(message, cause);
		}

		public FulfillmentException(String message) {
			super(message);
		}

		public FulfillmentException(Throwable cause) {
			super(cause);
		}

		/**
		 * returns true if this exception is or wraps (indirectly
		 * via any cause) the given exception type
		 * @param cls
		 * @return
		 */
		public boolean isException(Class<? extends FulfillmentException> cls) {
			// Walks this exception and then its cause chain. Example: a FulfillmentException whose
			// cause is a PaymentFailedException returns true for PaymentFailedException.class.
			Throwable t = this;
			while(t != null) {
				if ( cls.isAssignableFrom(t.getClass()) ) {
					return true;
				}
				t = t.getCause();
			}
			return false;
		}
	}

	public static class FulfillmentCancellationException extends
			FulfillmentException {
		private static final long serialVersionUID = 3771037482446126782L;

		public FulfillmentCancellationException() {
			super();
		}

		public FulfillmentCancellationException(String message, Throwable cause) {
			super(message, cause);
		}

		public FulfillmentCancellationException(String message) {
			super(message);
		}

		public FulfillmentCancellationException(Throwable cause) {
			super(cause);
		}

	}

	public static class PaymentFailedException extends FulfillmentException {
		private static final long serialVersionUID = 5312803738112931282L;
		/**
		 * The provider response is kept so the frontend can inspect why the payment failed;
		 * getMessage returns the response's message.
		 */
		private final ProviderResponse res;

		private PaymentFailedException(ProviderResponse res) {
			this.res = res;
		}

		public ProviderResponse getResponse() {
			return res;
		}

		@Override
		public String getMessage() {
			return res.getMessage();
		}

	}

	public static class LatePaymentFailedException extends FulfillmentException {
		private static final long serialVersionUID = 5312803738112931282L;
		/**
		 * Like PaymentFailedException, but thrown for payments requested after the order was
		 * finished.
		 */
		private final ProviderResponse res;

		private LatePaymentFailedException(ProviderResponse res) {
			this.res = res;
		}

		public ProviderResponse getResponse() {
			return res;
		}

		@Override
		public String getMessage() {
			return res.getMessage();
		}

	}

	public static class PrintProducerProgress extends ProducerProgress {
		/**
		 * The constructor argument is passed to ProducerProgress, which stores it as the project
		 * id.
		 */
		private Id currentPrint;

		public PrintProducerProgress(String purchaseId) {
			super(purchaseId);
		}

		public PrintProducerProgress setCurrentPrint(Id currentPrint) {
			this.currentPrint = currentPrint;
			return this;
		}

		public Id getCurrentPrint() {
			return currentPrint;
		}

	}

	public static class GroupProducerProgress extends ProducerProgress {
		/**
		 * Compared by reference in shouldNotifyProducerProgress to decide whether a group change
		 * is shown.
		 */
		private GroupId currentGrpId;

		public GroupProducerProgress(String purchaseId) {
			super(purchaseId);
		}

		public GroupProducerProgress setCurrentGrpId(GroupId currentGrp) {
			this.currentGrpId = currentGrp;
			return this;
		}

		public GroupId getCurrentGrpId() {
			return currentGrpId;
		}

	}

	/**
	 * Thie {@link AreaProducerProgress} is used to tell the UI even the produced area to the UI and its projectId.
	 * have a look that we _do not_ pass the area in here directly to avoid copy the entire area... maybe we change 
	 * this later if we clean the object for passing net relevant values.
	 */
	public static class AreaProducerProgress extends ProducerProgress {

		/**
		 * The produced file and the area id are set together through setProducedArea.
		 */
		private File producedArea;
		private String areaId;

		public AreaProducerProgress(String purchaseId) {
			super(purchaseId);
		}

		public void setProducedArea(File producedArea, String areaId) {
			this.producedArea = producedArea;
			this.areaId = areaId;
		}
		
		public File getProducedArea() {
			return this.producedArea;
		}
		
		public String getAreaId() {
			return this.areaId;
		}

	}
	
	public static class VideoProducerProgress extends ProducerProgress {

		/**
		 * Video progress bypasses the notifyProduced filter and goes to onProgress unchanged.
		 */
		private Id videoUri;

		public VideoProducerProgress(String purchaseId) {
			super(purchaseId);
		}

		public VideoProducerProgress setVideoUri(Id uri) {
			this.videoUri = uri;
			return this;
		}

		public Id getVideoUri() {
			return videoUri;
		}

	}
	
	public static abstract class ProducerProgress extends FulfillmentProgress {
		/**
		 * The constructor argument, named purchaseId, is stored as the project id that
		 * shouldNotifyProducerProgress compares; setPrjId replaces it.
		 */
		private String projectId;

		public ProducerProgress(String purchaseId) {
			this.projectId = purchaseId;
		}

		public ProducerProgress setPrjId(String projectId) {
			this.projectId = projectId;
			return this;
		}

		public String getPrjId() {
			return projectId;
		}
	}

	public static class FulfillmentProgress implements Serializable {
		/**
		 * Setters return this for chaining. progress starts as a raw value per stage and is
		 * overwritten in place by signalProgress's scaling.
		 */
		private PurchaseProgressStage currentStage;
		private String purchaseId;
		private float progress;

		public FulfillmentProgress setPurchaseId(String id) {
			this.purchaseId = id;
			return this;
		}

		public FulfillmentProgress setCurrentStage(PurchaseProgressStage stage) {
			this.currentStage = stage;
			return this;
		}

		public String getPurchaseId() {
			return purchaseId;
		}

		public PurchaseProgressStage getCurrentStage() {
			return currentStage;
		}

		public FulfillmentProgress setProgress(float f) {
			this.progress = f;
			return this;
		}

		public float getProgress() {
			return this.progress;
		}
	}

	public enum PurchaseProgressStage {
		/**
		 * order is the stage's offset in the overall progress, so each stage covers one SIZE-th of
		 * it: PREPARE the range 0 to 0.5, UPLOAD the range 0.5 to 1.
		 */
		PREPARE(0), UPLOAD(1);
		/**
		 * Equals the number of stages, 2, and is the divisor in signalProgress.
		 */
		public static final int SIZE = values().length;
		private final int order;

		PurchaseProgressStage(int order) {
			this.order = order;
		}
	}

	public static class PurchaseFormPaymentContext implements Serializable
	{
		private FormBasedPaymentData formData;
		private Money money;
		private String orderId;
		private Collection<String> projectIds;
		private int declarationNo;
		private int maxDeclarations;

		public PurchaseFormPaymentContext(FormBasedPaymentData formData, Money money, String orderId, Set<String> projectIds, int declarationNo, int maxDeclarations)
		{
			this.formData = formData;
			this.money = money;
			this.orderId = orderId;
			
			/* 
			 * create unmodifiable set
			 */
			if(projectIds != null)
			{
				// A non-null set is wrapped read-only; a null one is kept as null, as late
				// payments pass it.
				this.projectIds = java.util.Collections.unmodifiableCollection(projectIds);
			}
			else
			{
				this.projectIds = projectIds;
			}
			
			this.declarationNo = declarationNo;
			this.maxDeclarations = maxDeclarations;
			
		}

		public FormBasedPaymentData getFormData()
		{
			return formData;
		}

		public Money getMoney()
		{
			return money;
		}

		public String getOrderId()
		{
			return orderId;
		}

		public Collection<String> getProjectIds()
		{
			return projectIds;
		}

		public int getDeclarationNo() {
			return declarationNo;
		}

		public void setDeclarationNo(int declarationNo) {
			this.declarationNo = declarationNo;
		}

		public int getMaxDeclarations() {
			return maxDeclarations;
		}

		public void setMaxDeclarations(int maxDeclarations) {
			this.maxDeclarations = maxDeclarations;
		}

	}

}
