package com.fenrilix.clouddrive.service;

import timber.log.Timber;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.collection.ArrayMap;

import app.filedb.FileStore2;
import app.filedb.UriUtils;
import app.events.dispatch.MediaFileManager;
import app.files.util.ManagedShareQueries;
import app.model.sync.CompanyAssociation;
import app.model.sync.FileEntry;
import app.model.sync.ShareData;
import app.model.sync.ShareInfo;
import app.settings.AppSettings;

import app.time.Clock;

import com.fenrilix.clouddrive.CloudDriveApplication;
import com.fenrilix.clouddrive.provider.ProviderContract;
import com.fenrilix.clouddrive.ui.folders.FileBrowserActivity;

import migration.DatabaseMigrationEvent;

import app.events.sync.DomainMasterEvent;
import events.DomainMasterResultEvent;
import app.events.MetadataShareSyncProgressEvent;
import app.events.sync.FetchChunkEvent;
import events.FetchChunkResultEvent;
import app.events.status.ImportUploadEvent;
import events.LoadDomainsEvent;
import events.MetadataSyncFinishedEvent;
import events.MetadataSyncProgressEvent;
import events.MetadataSyncRequestEvent;
import syncevents.RefreshEvent;
import events.ResetEvent;
import events.ShareSyncEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Synchronizes the share metadata of all domains.
 * <p/>
 * The engine is deemed STUCK when its status (domains done, shares done, last share and its progress) stays the same
 * for more than 5 checks taken at least a second apart. A stuck engine is shut down and started again on the next
 * sync request.
 */
public final class MetadataSyncEngine {

	/**
	 * At most 5 domain, share or migration tasks run at once.
	 */
	private static final int EXECUTOR_POOL_SIZE = 5;

	/**
	 * Automatically execute the submitted tasks on the processing thread pool.
	 */
	public ExecutorService executor;

	/**
	 * Bus for sync events.
	 */
	public final Bus bus;

	/**
	 * Bus for notifying UI components about the progress of sync.
	 */
	public final MainThreadBus uiBus;

	/**
	 * Reference to the main application instance.
	 */
	public final CloudDriveApplication app;

	/**
	 * Distinct company names gathered across domains. Only their count is stored when the sync
	 * finishes.
	 */
	public final HashSet<String> companyNames;

	/**
	 * Baseline for stuck detection. Null means no baseline yet: isStuck then takes the current
	 * status as the baseline and returns false.
	 */
	public volatile SyncStatus lastStatus;

	/**
	 * True if MetadataSyncEngine is active.
	 */
	public final static AtomicBoolean isRunning = new AtomicBoolean(false);

	/**
	 * Counters are static, so they are shared by every engine instance. The sync finishes once the
	 * done counts reach the totals.
	 */
	public final static AtomicInteger domainsTotal = new AtomicInteger(0);

	public final static AtomicInteger domainsDone = new AtomicInteger(0);

	public final static AtomicInteger sharesTotal = new AtomicInteger(0);

	public final static AtomicInteger sharesDone = new AtomicInteger(0);


	/**
	 * Last share that reported progress; part of the status used to detect a stuck engine.
	 */
	public final static AtomicReference<String> lastDomain = new AtomicReference<>("");
	/**
	 * Last reported progress; part of the status used to detect a stuck engine.
	 */
	public final static AtomicInteger lastProgress = new AtomicInteger(0);
	/**
	 * Counter of consecutive stuck detected convergences. This because equals for progress can succeed from a short
	 * time or so.
	 */
	public final static AtomicInteger stuckCount = new AtomicInteger(0);


	/**
	 * starting tick for each share
	 */
	public final Map<String, Long> startingTicks;


	/**
	 * set of domains that are pending to be updated or still to be handled !
	 * On finished sync should be empty
	 */
	public final ConcurrentSkipListSet<String> pendingDomains;

	/**
	 * Constructor.
	 * <p/>
	 * Registers itself to the event bus.
	 */
	public MetadataSyncEngine(CloudDriveApplication app) {
		this.app = app;

		uiBus = ServiceGlobals.mainBus;
		bus = ServiceGlobals.syncBus;
		// Synchronized because DomainMasterTask writes from pool threads while bus handlers read.
		startingTicks = Collections.synchronizedMap(new ArrayMap<>());
		pendingDomains = new ConcurrentSkipListSet<>();
		companyNames = new HashSet<>();

		// registers for events
		bus.register(this);


	}



	/**
	 * Upon receiving the domain list we start the processing.
	 */
	@Subscribe
	public void onLoadDomainsEvent(LoadDomainsEvent event) {
		String mail = event.domains.isEmpty() ? null : event.domains.get(0);
		Timber.v("MetadataSync: Starting sync engine!", mail);

		// Test whether the engine was deemed stuck
		boolean testStuck = !isRunning.compareAndSet(false, true);
		if (testStuck) {
			// If the engine is not stuck then ignore this event
			if (!isStuck()) {
				return;
			}
			// Stuck condition detected so shut it down.
			shutdownExecutor();
			resetState();
			Timber.w("MetadataSync: SyncEngine is stuck!");
		}

		// Prepare the processing thread pool
		if (executor == null || executor.isShutdown())
			executor = Executors.newFixedThreadPool(EXECUTOR_POOL_SIZE);


		if (event.domains.size() > 0) {
			companyNames.clear();
			// Define the sync list : list of domains with shares.
			domainsTotal.set(event.domains.size());

			String userMail = AppSettings.getInstance().getUserMail();

			for (String domain : event.domains) {
				// Register the gateway for images requests with the correct domain
				app.registerGatewayDomain(domain);

				Timber.v("MetadataSync: DomainMaster Requesting: %s", domain);
				// Added before the request is posted, so a response can never try to remove a
				// domain that was not yet added.
				pendingDomains.add(domain);

				// posted back to this.onDomainMasterResponse
				DomainMasterEvent req = new DomainMasterEvent(userMail, null, domain);
				bus.post(req);
			}
		} else {
			// No domain to sync, so the sync is over at once.
			maybeFinishSync();
		}
	}


	@Subscribe
	public void onMetadataSyncRequest(MetadataSyncRequestEvent event) {
		// Test whether the engine was deemed stuck
		boolean testStuck = !isRunning.compareAndSet(false, true);
		if (testStuck) {
			// If the engine is not stuck then ignore this event
			if (!isStuck()) {
				return;
			}
			// Stuck condition detected so shut it down.
			shutdownExecutor();
			resetState();
			Timber.w("MetadataSync: SyncEngine is stuck!");
		}

		// Prepare the processing thread pool
		if (executor == null || executor.isShutdown())
			executor = Executors.newFixedThreadPool(EXECUTOR_POOL_SIZE);

		throw new NullPointerException();
	}


	/**
	 * Callback for DomainMasterEvent.
	 * <p/>
	 * For each domain a separate task is executed to process domain's shares. It:<br/>
	 * 1. Updates each share with timestamp that caps domain's time frame of this update.<br/>
	 * 2. Removes old shares coming from the current domain, that were NOT updated (older timestamp).<br/>
	 * 3. Inserts or updates the information about each share.<br/>
	 * 4. Creates and executes processing tasks for each share that is not up to date.<br/>
	 *
	 * @param event
	 */
	@Subscribe
	public void onDomainMasterResponse(DomainMasterResultEvent event) {
		// Responses that arrive after the engine was stopped are dropped.
		if (executor.isShutdown()) return;

		if (event.response != null) {
			Timber.v("MetadataSync: DomainMaster Response SUCCESS: %s", event.domain);

			// The cache URLs are stored before the domain task runs.
			app.domainCacheUrls.put(event.domain, event.response.getFilecacheUrls());

			if (!executor.isShutdown()) {
				// DomainMasterTask: updates shares, runs ShareSyncTask for shares that are not up to date
				executor.execute(new DomainMasterTask(event.domain, event.response, event.domainToken));
			}
		} else {
			Timber.w("MetadataSync: DomainMaster response ERROR: %s", event.domain);
			// A failed domain counts as done but stays in pendingDomains, so maybeFinishSync logs
			// it as failed.
			domainsDone.incrementAndGet();
			logStatus("onDomainMasterResponse response failed");
			if (event.error.getCause() != null)
				event.error.getCause()
						.printStackTrace();
		}

		// On success the domain is not counted yet, so only the task's own call can finish the
		// sync for it.
		maybeFinishSync();
	}


	/**
	 * Callback for a fetched metadata chunk.
	 * Inserts the fetched files and requests the next chunk until the share is up to date.
	 */
	@Subscribe
	public void onFetchChunkResponse(FetchChunkResultEvent event) {
		if (executor.isShutdown()) return;
		if (event.response != null) {

			Timber.v("MetadataSync: FetchChunk Response SUCCESS: domain[%2s] share[%1s]", event.shareId, event.domain);
			// Status 0 marks a share being fetched, and 1 marks it up to date.
			updateShareStatus(event.shareId, 0);

			// A null list and an empty list both fall through to the up-to-date branch below.
			if (event.response.getRfVirtualFiles() == null) {
				// No virtual files at all, so treat this the same as "up to date".

			} else if (event.response.getRfVirtualFiles().size() > 0) {

				long lastTick = FileStore2.instance.insertFiles(app,
						event.response.getRfVirtualFiles(),
						event.parentShareId,
						event.subShareInternalName);

				int progress;
				Long startingTick = startingTicks.get(event.shareId);

				// Falls back to the stored local tick when DomainMasterTask did not seed this
				// share, as happens for a single-share sync.
				if (null == startingTick) {
					startingTick = getLastAppliedTick(event.shareId);
				}
				// A share tick of 0 would divide by zero, so progress is reported as 0 instead.
				if (0 == event.response.getShareTick()) {
					progress = 0;
				} else {
					// Float division keeps the fraction, and the int cast truncates it. For
					// example, a starting tick of 200, a last tick of 697 and a share tick of 1000
					// give 49.7, reported as 49.
					progress =
							(int) ((float) (lastTick - startingTick) / event.response.getShareTick() * 100);
				}
				uiBus.post(new MetadataShareSyncProgressEvent(event.shareId, progress));
				lastDomain.set(event.shareId);
				lastProgress.set(progress);

				Timber.v("MetadataSync: FetchChunk NEW request: domain[%2s] share [%1s].",
						event.shareId, event.domain);
				// The next request starts from the last tick just inserted. The return skips the
				// completion code, so a share counts as done only when a response brings no files.
				bus.post(new FetchChunkEvent(event.aclToken, event.shareId, event.parentShareId,
						event.subShareInternalName, lastTick, lastTick, 1000L,
						event.domain, event.fullResync));
				return;
			}
			// The virtual files are up-to-date and there were no errors.
			sharesDone.incrementAndGet();
			Timber.v("MetadataSync: FetchChunk is UP TO DATE: domain[%2s] share [%1s].",
					event.shareId, event.domain);
			updateShareStatus(event.shareId, 1);
			ContentValues v = new ContentValues(1);
			// Storing the largest tick lets the next sync start from it through
			// getLastAppliedTick.
			v.put("last_applied_journal_tick_local", event.response.getLargestTick());
			app.getContentResolver()
					.update(ProviderContract.SharesUris.uri, v, "share_id=?",
							new String[]{event.shareId});
			final boolean fullResync = event.fullResync;
			uiBus.post(new MetadataSyncProgressEvent(sharesDone.get(), sharesTotal.get(), fullResync));

			logStatus("onFetchChunk response success");
			maybeFinishSync();
		} else {
			Timber.w("MetadataSync: FetchChunk Response ERROR: Domain[%s]", event.domain);
			// A failed chunk still counts the share as done, so the totals can meet and the sync
			// can finish. The local tick is left unchanged.
			sharesDone.incrementAndGet();
			logStatus("onFetchChunk response fail");
			maybeFinishSync();
		}

	}



	@Subscribe
	public void onStopMetadataSync(ResetEvent event) {
		shutdownExecutor();
		resetState();
		Timber.w("MetadataSync: SyncEngine was stopped!");
	}


	@Subscribe
	public void onSingleShareSyncRequest(ShareSyncEvent event) {
		String shareId = event.shareId;
		String domain = event.domain;
		// While the browser sets this static flag, single-share syncs are ignored.
		if (FileBrowserActivity.shareSyncBlocked) {
			return;
		} else {
			ShareInfo share = ManagedShareQueries.findShareById(app, shareId);
			if (share == null) {
				return;
			}
			// Load the list of managed shares
			List<ShareInfo> sharesList = ManagedShareQueries.listManagedShares(app);
			// Check whether the parent of this share is one of the managed shares
			boolean hasParent = false;
			for (ShareInfo parent : sharesList) {
				if (Objects.equals(parent.getShareId(), share.getParentShareId())) {
					hasParent = true;
					break;
				}
			}
			// Subshares (share type 1) are synced together with their parent
			if (share.getShareType() == 1) {
				ShareInfo parentShare = ManagedShareQueries.findShareBySubShareName(app, share.getSubShareInternalName());
				if (parentShare != null && hasParent) {
					// if parent exists and you have it then skip
					Timber.v("Skipping SubShare %s because parent already synced", shareId);
					return;
				}
			}

			// A single-share sync increments sharesTotal. When no full sync runs it also zeroes the
			// domain and done counters, so finishing depends only on the shares; during a full sync
			// they keep its count, and the full sync finishes once this share is done too.
			sharesTotal.addAndGet(1);
			if (!isRunning.get()) {
				domainsTotal.set(0);
				domainsDone.set(0);
				sharesDone.set(0);
			}
			long startTick = getLastAppliedTick(shareId);
			// No full sync has run yet to make the pool, so this sync makes it.
			if (executor == null)
				executor = Executors.newFixedThreadPool(EXECUTOR_POOL_SIZE);
			if (!executor.isShutdown()) {
				// ShareSyncTask posts FetchChunkEvent, the result is handled in onFetchChunkResponse
				executor.execute(
						new ShareSyncTask(share, startTick, domain,
								event.fullResync));
			}
		}
	}


	@Subscribe
	public void onRunDatabaseMigration500Event(DatabaseMigrationEvent ce) {
		FileStore2 instance = FileStore2.instance;
		Context context = app;
		List<FileEntry> files = new ArrayList<>();
		Cursor cursor = context.getContentResolver()
				.query(ProviderContract.FilesUris.filesUri,
						FileStore2.columns, null, null, null);
		// Positions the cursor before the first row, so the loop reads every row.
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			files.add(instance.readItem(cursor));
		}
		cursor.close();
		for (FileEntry file : files) {
			String internalName = file.getInternalName();
			// Rows without an internal name cannot be addressed by a URI, so they are skipped.
			if (internalName != null) {
				// store the file type suffix of the file
				String fileTypeSuffix = file.getFileTypeSuffix();
				Uri uri = UriUtils.appendPath(ProviderContract.FilesUris.filesUri, internalName);
				ContentValues v = new ContentValues();
				v.put("file_type", fileTypeSuffix);
				app.getContentResolver()
						.update(uri, v, null, null);
			}
		}
		Timber.e("Finished updating database for app version 5.0.0");
	}


	public final void shutdownExecutor() {
		if (executor == null) {
			return;
		}
		// De-activate the executor and wait for it
		executor.shutdown();
		try {
			// Running tasks get 1 second to finish before they are interrupted, then 5 seconds
			// more. This can block the caller for about 6 seconds.
			if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
				executor.shutdownNow();
				if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
					Timber.w("MetadataSync: Pool did not terminate!");
				}
			}
		} catch (InterruptedException ex) {
			// If interrupted while waiting, the pool is stopped at once.
			executor.shutdownNow();
		}

	}


	public final long getLastAppliedTick(String shareId) {
		Cursor cursor = app.getContentResolver()
				.query(ProviderContract.SharesUris.uri, new String[]{"last_applied_journal_tick_local"}, "share_id=?",
						new String[]{shareId}, null);

		long lastAppliedTick = 0;
		if (cursor != null) {
			// If several rows match, the last one wins. No rows or a null cursor yields 0.
			while (cursor.moveToNext()) {
				lastAppliedTick = cursor.getLong(0);
			}
			cursor.close();
			return lastAppliedTick;
		}
		return 0;
	}


	/**
	 * Reset the engine variables back into an inactive state.
	 */
	public final void resetState() {
		// Clearing isRunning lets the next sync request claim the engine.
		isRunning.set(false);
		domainsTotal.set(0);
		domainsDone.set(0);
		sharesTotal.set(0);
		sharesDone.set(0);
		lastDomain.set("");
		lastProgress.set(0);
		stuckCount.set(0);
		startingTicks.clear();
		pendingDomains.clear();
		lastStatus = null;
	}


	/**
	 * Method for submitting {@link ShareInfo} to be processed.
	 * All files/folders that belongs to this share (or subshare) will be then updated.
	 */
	public static final class ShareSyncTask implements Runnable {

		/**
		 * Share info..
		 */
		public final ShareInfo share;

		public final long startTick;

		public final String domain;

		public final boolean fullResync;


		public ShareSyncTask(ShareInfo share, long startTick, String domain,
							 boolean fullResync) {
			this.share = share;
			this.startTick = startTick;
			this.domain = domain;
			this.fullResync = fullResync;
		}


		@Override
		public void run() {
			// Only posts the fetch request, and the response arrives in onFetchChunkResponse. Both
			// tick arguments start at the same value.
			Bus bus = ServiceGlobals.syncBus;

			bus.post(new FetchChunkEvent(share.getShareAcl().getAclToken(), share.getShareId(),
					share.getParentShareId(),
					share.getSubShareInternalName(),
					startTick, startTick, 1000L, domain, fullResync));
			// posted back to onFetchChunkResponse
		}
	}


	/**
	 * Processes a DomainMaster response: updates the shares of the domain and submits a {@link ShareSyncTask} for
	 * each share that is not up to date.
	 */
	public final class DomainMasterTask implements Runnable {

		public final String domain;
		public final ShareData domainMaster;
		public final String domainToken;


		public DomainMasterTask(String domain, ShareData domainMaster, String domainToken) {
			this.domain = domain;
			this.domainMaster = domainMaster;
			this.domainToken = domainToken;
		}


		@Override
		public void run() {
			// One timestamp for the whole pass. Shares of this domain whose last_updated differs
			// from it afterwards are treated as gone from the server.
			final long now = Clock.now();

			// update last updated timestamp for all shares coming from the same domain
			for (ShareInfo ace : domainMaster.getManagedShares()) {
				final String vshare = ace.getShareId();
				final String domainName = domain;
				ContentValues v = new ContentValues(2);
				v.put("last_updated", now);
				v.put("vshare_server_url", domainName);
				app.getContentResolver()
						.update(ProviderContract.SharesUris.uri, v, "share_id=?", new String[]{vshare});
			}

			// remove old shares and related subshares from this domain ..
			final String domainName = domain;
			// Share directories are deleted from disk before the rows, while the share ids can
			// still be read.
			Cursor cs = app.getContentResolver()
					.query(ProviderContract.SharesUris.uri, new String[]{"share_id"}, "last_updated<>? AND vshare_server_url=?",
							new String[]{Long.toString(now), domainName}, null);
			if (cs != null) {
				while (cs.moveToNext()) {
					String deldir = cs.getString(0);
					MediaFileManager.instance
							.deleteRecursively(new File(MediaFileManager.baseDir, deldir));
				}
				cs.close();
			}
			app.getContentResolver()
					.delete(ProviderContract.SharesUris.uri, "last_updated<>? AND vshare_server_url=?",
							new String[]{Long.toString(now), domainName});

			// sharesTotal grows as each domain is processed, so finishing also depends on
			// domainsDone reaching domainsTotal.
			sharesTotal.addAndGet(domainMaster.getManagedShares().size());


			// collect the names of all sharing companies


			for (CompanyAssociation association : domainMaster.getAllSharingCompanies()) {
				if (null != association.getCompanyName()) {
					companyNames.add(association.getCompanyName());
				}
			}


			Timber.e("Process domain master total shares count: %s", sharesTotal.toString());


			// insert or update new shares ..
			for (ShareInfo share : domainMaster.getManagedShares()) {

				for (CompanyAssociation association : domainMaster.getSharingCompanies()) {
					if (Objects.equals(association.getCompanyId(), share.getCompanyId())) {
						share.setAssociationType(association.getAssociationType());
						break;
					}
				}

				final Cursor c;
				final boolean add;
				final String cookie = domainMaster.getCookie();
				ContentValues v = new ContentValues(20);
				// Notice, we're not filling the shares last_applied_journal_tick_local field here; it is only set
				// when inserting a new share.
				v.put("vshare_id", share.getVshareId());
				v.put("vshare_name", share.getVshareName());
				v.put("share_name", share.getShareName());
				v.put("last_applied_journal_tick", share.getLastAppliedJournalTick());
				v.put("share_changed", share.getShareChanged());
				v.put("file_share", share.getFileshare());
				v.put("acl_token", share.getShareAcl().getAclToken());
				v.put("acl_type", share.getShareAcl().getAclType());
				v.put("share_share_rights", share.getShareAcl().getShareShareRights());
				v.put("file_share_rights", share.getShareAcl().getFileShareRights());
				v.put("online", share.getOnline());
				v.put("share_path", share.getSharePath());
				v.put("cookie", cookie);
				v.put("last_updated", now);
				v.put("domain_token", domainToken);

				v.put("share_type", share.getShareType());
				v.put("parent_share_id", share.getParentShareId());
				v.put("subshare_internal_name", share.getSubShareInternalName());

				v.put("association_type", share.getAssociationType());
				v.put("company_name", share.getCompanyName());


				if (null != (c = app.getContentResolver()
						.query(ProviderContract.SharesUris.uri,
								new String[]{"share_id"},
								"share_id=?",
								new String[]{share.getShareId()}, null))) {
					if (!c.moveToNext()) {
						add = true;
						v.put("share_id", share.getShareId());
						// A new share starts from local tick 0, so its files are fetched from the
						// start.
						v.put("last_applied_journal_tick_local", 0);
						v.put("status", share.getStatus());
						v.put("vshare_server_url", domain);
						v.put("original_tick", 0);
						app.getContentResolver()
								.insert(ProviderContract.SharesUris.uri, v);
					} else {
						add = false;
						app.getContentResolver()
								.update(ProviderContract.SharesUris.uri, v, "share_id=?",
										new String[]{share.getShareId()});
					}
					c.close();
				} else {
					// If the query returns null, the share is neither inserted nor updated, and
					// its start tick is read from the database.
					add = false;
				}


				//get the last applied tick from db or if share is new then give 0 as start tick
				long start = 0;
				if (!add) {
					start = getLastAppliedTick(share.getShareId());
				}

				// Put the start tick before starting the sync
				startingTicks.put(share.getShareId(), start);

				boolean isSubshare = false;

				for (ShareInfo parent : domainMaster.getManagedShares()) {
					// The share is a subshare here only if its parent is among this domain's
					// managed shares.
					boolean equals = share.getParentShareId() != null && share.getParentShareId().equals(parent.getShareId());
					if (equals) {
						isSubshare = true;
						// its parent managed_share is present
						break;
					}


				}
				boolean skip = true;
				// A share of type 1 whose parent is managed in the same domain is synced with that
				// parent, so it is counted as done without fetching.
				if (share.getShareType() == 1 && isSubshare) {
					Timber.w("Skipping subshare %s share name: %s ", share.getShareId(), share.getShareName());
				} else {
					skip = false;
					Timber.w("Not skipping %s share name %s", share.getShareId(), share.getShareName());
				}

				// When the local tick already equals the server tick, the share is up to date and
				// counted as done at once.
				if (start == share.getLastAppliedJournalTick() || skip) {
					sharesDone.incrementAndGet();
					uiBus.post(new MetadataSyncProgressEvent(sharesDone.get(), sharesTotal.get(), true));
					updateShareStatus(share.getShareId(), 1);

				} else {

					if (!executor.isShutdown()) {
						executor.execute(new ShareSyncTask(share, start, domain, true));
					}
				}
			}
			// The domain leaves pendingDomains only after all of its shares are handled, so a
			// domain whose task does not reach this point is logged as failed.
			pendingDomains.remove(domain);
			domainsDone.incrementAndGet();
			logStatus("onDomainMasterResponse response processed");
			maybeFinishSync();
		}
	}

	/**
	 * Synchronized, so concurrent checks cannot double-count. The first check only stores the
	 * baseline status and returns false.
	 */
	public final synchronized boolean isStuck() {
		SyncStatus newStatus =
				new SyncStatus(domainsDone.get(), sharesDone.get(), lastDomain.get(), lastProgress.get());
		if (lastStatus == null) {
			lastStatus = newStatus;
			return false;
		}

		// Samples less than 1000 ms apart are ignored, so a burst of calls cannot reach the limit.
		// abs also covers a clock going backwards.
		if (Math.abs(newStatus.timestamp - lastStatus.timestamp) < 1000L) {
			return false;
		}
		if (lastStatus.equals(newStatus)) {
			// With stuckCount starting at 0, the sixth equal sample returns true.
			return stuckCount.incrementAndGet() > 5;
		} else {
			// Remember the new status because it differs from what we have seen.
			lastStatus = newStatus;
			return false;
		}
	}

	public static final class DatabaseMigrationTask implements Runnable {

		@Override
		public void run() {
			Bus bus = ServiceGlobals.syncBus;
			// Posted on the sync bus and handled by onRunDatabaseMigration500Event.
			bus.post(new DatabaseMigrationEvent());
		}
	}

	/**
	 * Finishes the sync once all domains and all shares are done: logs the domains that failed, runs the database
	 * migration if requested, stores the number of companies, resets the engine and posts the finish events.
	 */
	public final synchronized void maybeFinishSync() {
		// Synchronized, so only one caller runs the finish steps at a time. The test uses >=, so
		// finishing also fires when the done counts pass the totals.
		if (domainsDone.get() >= domainsTotal.get() && sharesDone.get() >= sharesTotal.get()) {
			Timber.v("MetadataSync: Sync. of shares finished");

			if (!pendingDomains.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for (String domain : pendingDomains) {
					sb.append(domain).append("; ");
				}
				Timber.w("FAILED_DOMAINS_IN_LAST_SYNC: %s", sb.toString());
				pendingDomains.clear();
			}

			boolean shouldRunDatabaseMigration = AppSettings.getInstance().getCrashReportPreferences()
					.getBoolean("SHOULD_RUN_DATABASE_MIGRATION", false);

			// The migration runs only when the preference flag is set. The flag is cleared below
			// whether or not the task was accepted.
			if (shouldRunDatabaseMigration && !executor.isShutdown()) {
				executor.execute(new DatabaseMigrationTask());
			}

			AppSettings apptSettings = AppSettings.getInstance();
			apptSettings.getUserSettings().edit().putInt("USER_COMPANIES_COUNT", companyNames.size()).apply();
			apptSettings.getCrashReportPreferences().edit().putBoolean("SHOULD_RUN_DATABASE_MIGRATION", false).apply();

			// State is reset before the finish events are posted, so a listener that starts a new
			// sync finds the engine idle.
			resetState();

			uiBus.post(new MetadataSyncFinishedEvent());
			bus.post(new MetadataSyncFinishedEvent());
			bus.post(new RefreshEvent());
			bus.post(new ImportUploadEvent());
		}

	}


	public final void logStatus(String msg) {
		Timber.v("MetadataSync: STATUS[%s] -> domain (%1d/%2d) shares (%3d/%4d) - Thread[%s]",
				msg, domainsDone.get(), domainsTotal.get(), sharesDone.get(), sharesTotal.get(),
				Thread.currentThread().getName());
	}


	public final void updateShareStatus(String id, int status) {
		ContentValues v = new ContentValues(1);
		v.put("status", status);
		app.getContentResolver()
				.update(ProviderContract.SharesUris.uri, v, "share_id=?",
						new String[]{id});
	}

	/**
	 * Snapshot of progress used by isStuck. timestamp is left out of equals and hashCode, so
	 * snapshots taken at different times can compare equal.
	 */
	public static final class SyncStatus {

		public int domainsDone;
		public int sharesDone;
		public String domain;
		public int progress;
		public long timestamp;


		public SyncStatus(int domainsDone, int sharesDone, String domain, int progress) {
			this.domainsDone = domainsDone;
			this.sharesDone = sharesDone;
			this.domain = domain;
			this.progress = progress;
			this.timestamp = Clock.now();
		}


		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			SyncStatus that = (SyncStatus) o;

			if (domainsDone != that.domainsDone) return false;
			if (sharesDone != that.sharesDone) return false;
			if (progress != that.progress) return false;
			// Null-safe comparison: two null domains are equal.
			return !(domain != null ? !domain.equals(that.domain) : that.domain != null);

		}


		@Override
		public int hashCode() {
			// Uses the same fields as equals and leaves out timestamp.
			int result = domainsDone;
			result = 31 * result + sharesDone;
			result = 31 * result + (domain != null ? domain.hashCode() : 0);
			result = 31 * result + progress;
			return result;
		}
	}

}
