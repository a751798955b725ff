/*
 * Sends file changes from the device to the server and applies the answers locally. Each
 * @Subscribe handler, reached through syncBus, first drops requests whose base URL differs from
 * this instance's. It then wraps the request's file in a ClientJournalEvent with a fresh random
 * transmit id and a type code (0 create, 1 delete, 2 rename, 3 update, 13 or 14 lock), and calls
 * fileApi synchronously on the posting thread. Delete, lock, rename and folder creation pass the
 * answer to a handle method that stores or removes the local entry and posts a wrapper on
 * responseBus. File creation and update post a ResultHolder back on syncBus instead, and
 * conversion bypasses fileApi to download bytes asynchronously with OkHttp.
 */
package com.fenrilix.clouddrive.service;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import app.time.Clock;

import com.fenrilix.clouddrive.CloudDriveApplication;
import com.fenrilix.clouddrive.api.FenriLixClientFileApi;
import com.fenrilix.clouddrive.provider.ProviderContract;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import kotlin.collections.CollectionsKt;

import errors.UnknownFailure;

import app.filedb.FileStore2;

import app.events.model.ByteResult;
import app.events.model.DeleteVirtualFileRequest;
import app.events.model.ErrorHolder;
import app.events.model.FailureHolder;
import app.events.model.UpdateVirtualFileRequest;
import app.events.model.RenameVirtualFileRequest;
import app.events.model.CreateNewFolderRequest;
import app.events.model.CreateVirtualFileRequest;
import app.events.model.ConvertVirtualFileRequest;
import app.events.model.ResultHolder;
import app.events.model.ResultOrError;
import app.events.model.ResultOutcome;
import app.events.model.LockVirtualFileRequest;

import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import app.journal.ClientJournalEvent;
import app.journal.FileUploadResponse;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import app.model.sync.FileEntry;

import retrofit.RetrofitError;

import app.settings.AppSettings;

import app.events.dispatch.MediaFileManager;
import app.events.dispatch.TaskExecutor;

public final class VirtualFileSync {
    public final Bus eventBus;
    public final CloudDriveApplication context;
    public FenriLixClientFileApi fileApi;
    /**
     * This holds the shared mainBus from ServiceGlobals. Every handle method and error path for
     * delete, lock, rename, folder creation and conversion answers here.
     */
    public final MainThreadBus responseBus;
    public final String baseUrl;


    public VirtualFileSync(CloudDriveApplication application, FenriLixClientFileApi fileApi, String baseUrl) {
        this.context = application;
        this.fileApi = fileApi;
        this.responseBus = ServiceGlobals.mainBus;
        this.eventBus = ServiceGlobals.syncBus;
        this.baseUrl = baseUrl;
        // Registration comes last because handlers can fire as soon as the instance is on the bus,
        // so every field must already be assigned.
        eventBus.register(this);
    }

    /**
     * Response codes 1 and 3 both count as success. The returned file, when there is one, is
     * written to FileStore2 before ResultOrError is posted, so subscribers find the entry already
     * stored. Any other code posts an UnknownFailure, and the server's response is not passed on.
     */
    public final void handleCreateResponse(FileUploadResponse result) {
        switch (result.getResponseCode()) {
            case 1:
            case 3:
                if (result.getData().getFileJournalEvent().getVirtualFile() != null) {
                    FileStore2.instance.insertFiles(context,
                            CollectionsKt.listOf(result.getData().getFileJournalEvent().getVirtualFile()), null, null);
                }
                responseBus.post(new ResultOrError(result));
                break;
            default:
                responseBus.post(new ResultOrError(new UnknownFailure()));
        }
    }

    /**
     * Unlike create and rename, only code 1 counts as success here. A null result is treated as
     * failure. Local deletion runs on TaskExecutor, and ErrorHolder is posted without waiting for
     * it.
     */
    public final void handleDeleteResponse(FileUploadResponse result) {
        if ((result != null) && (result.getResponseCode() == 1)) {
            TaskExecutor.Companion.execute(
                    new DeleteFileTask(context, result.getData().getFileJournalEvent().getVirtualFile()));
            responseBus.post(new ErrorHolder(result));
        } else {
            responseBus.post(new ErrorHolder(new UnknownFailure()));
        }
    }

    /**
     * A null result posts nothing at all. For code 1, the file is stored and ResultOutcome is
     * posted only when the response carries a file, and code 1 without a file also posts nothing.
     * Every other code posts an UnknownFailure.
     */
    public final void handleLockResponse(FileUploadResponse result) {
        if (result == null) {
            return;
        }
        if (result.getResponseCode() == 1) {
            if (result.getData().getFileJournalEvent().getVirtualFile() != null) {
                FileStore2.instance.insertFiles(context,
                        CollectionsKt.listOf(result.getData().getFileJournalEvent().getVirtualFile()), null, null);
                responseBus.post(new ResultOutcome(result));
            }
            return;
        }

        responseBus.post(new ResultOutcome(
                new UnknownFailure()));

    }

    /**
     * This uses the same success rule as creation (codes 1 and 3), but a null result posts a
     * failure and the file is stored through the two-argument insertFiles. Results are wrapped in
     * FailureHolder whether they succeeded or not.
     */
    public final void handleRenameResponse(FileUploadResponse result) {
        if (result == null) {
            responseBus.post(new FailureHolder(new UnknownFailure()));
            return;
        }
        switch (result.getResponseCode()) {
            case 1:
            case 3:
                if (result.getData().getFileJournalEvent().getVirtualFile() != null) {
                    FileStore2.instance.insertFiles(context,
                            CollectionsKt.listOf(result.getData().getFileJournalEvent().getVirtualFile()));
                }
                responseBus.post(new FailureHolder(result));
                break;
            default:
                responseBus.post(new FailureHolder(new UnknownFailure()));
        }
    }

    @Subscribe
    public final void onConvertVirtualFile(ConvertVirtualFileRequest event) {
        // Each instance serves one server, and a request carrying another base URL is left to the
        // instance that owns that URL. TextUtils.equals also treats two nulls as equal.
        if (!TextUtils.equals(baseUrl, event.baseUrl)) {
            return;
        }

        // For share s1, upload name u1 and public name "a b.txt", this yields baseUrl +
        // "/api/shares/s1/files/u1/convert?fileName=a%20b.txt". Only the public name goes through
        // Uri.encode.
        String urlString = baseUrl + "/api/shares/" + event.virtualFile.getShareId() + "/files/" + event.virtualFile.getUploadName() +
                "/convert" + "?fileName=" + Uri.encode(event.virtualFile.getPublicName());
        Request request = new Request.Builder().url(urlString).build();
        OkHttpClient client = context.okHttpClient;
        // Without an OkHttpClient on the application, no request is made and no ByteResult is
        // posted, so a waiting subscriber gets no answer.
        Call call = client == null ? null : client.newCall(request);
        if (call != null) {
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    // A transport failure posts a ByteResult with null bytes and the exception.
                    // This callback runs on OkHttp's background thread, not the caller's.
                    responseBus.post(new ByteResult(null, e));
                }

                @Override
                public void onResponse(Response response)
                        throws IOException {
                    // The whole body is read into memory before posting. A refused conversion posts
                    // its code as the exception, without bytes.
                    if (response != null) {
                        final byte[] bytes = response.body().bytes();
                        responseBus.post(response.isSuccessful() ? new ByteResult(bytes, null)
                                : new ByteResult(null, new IOException("Unexpected code " + response.code())));
                    }
                }
            });
        }
    }

    @Subscribe
    public final void onCreateNewFolder(CreateNewFolderRequest event) {
        if (!TextUtils.equals(baseUrl, event.url)) {
            return;
        }
        // One timestamp is taken and used for creation, access and write time, so all three are
        // equal on a new folder.
        long current = Clock.now();
        AppSettings settings = AppSettings.instance;
        String device = settings.getAndroidId();
        String shareId = event.virtualFile.getShareId();
        // Authorization value is "DomainToken " followed by the event's domain token.
        String domainToken = "DomainToken " + event.domainToken;

        ClientJournalEvent journalEvent = new ClientJournalEvent();
        // The random transmit id also becomes both the upload name and the internal name, so the
        // new entry is addressed by that id on the server and locally.
        journalEvent.setTransmitId(UUID.randomUUID().toString());
        // Type 0 is the create code, shared with onCreateVirtualFile.
        journalEvent.setClientJournalEventType(0);
        journalEvent.setDeviceId(device);
        journalEvent.setVirtualFile(event.virtualFile);
        journalEvent.getVirtualFile().setUploadName(journalEvent.getTransmitId());
        journalEvent.getVirtualFile().setInternalName(journalEvent.getTransmitId());
        journalEvent.getVirtualFile().setCreationTime(current);
        journalEvent.getVirtualFile().setLastAccessTime(current);
        journalEvent.getVirtualFile().setLastWriteTime(current);
        journalEvent.getVirtualFile().setUser(settings.getUserMail());

        try {
            FileUploadResponse result = fileApi.doCreateFile(shareId, domainToken, journalEvent);
            // The parent id from the request is copied onto the returned file before it is stored.
            // The stored entry therefore keeps the local parent. A refusal returns no file.
            if (result.getData() != null && result.getData().getFileJournalEvent() != null
                    && result.getData().getFileJournalEvent().getVirtualFile() != null)
                result.getData().getFileJournalEvent().getVirtualFile().setParentId(journalEvent.getVirtualFile().getParentId());
            handleCreateResponse(result);
        } catch (RetrofitError error) {
            // Retrofit network or HTTP errors skip handleCreateResponse and reach subscribers
            // wrapped in ResultOrError, the same type as a normal answer.
            responseBus.post(new ResultOrError(error));
        }
    }

    /**
     * This builds the same create journal as onCreateNewFolder, but sets only the last access
     * time, leaving creation and write times as the request gave them. It posts the ResultHolder
     * on syncBus rather than storing anything locally.
     */
    @Subscribe
    public final void onCreateVirtualFile(CreateVirtualFileRequest event) {
        if (!TextUtils.equals(baseUrl, event.url)) {
            return;
        }
        long current = Clock.now();
        AppSettings instance = AppSettings.instance;
        String device = instance.getAndroidId();
        String shareId = event.virtualFile.getShareId();
        String domainToken = "DomainToken " + event.domainToken;

        ClientJournalEvent journalEvent = new ClientJournalEvent();
        journalEvent.setTransmitId(UUID.randomUUID().toString());
        journalEvent.setClientJournalEventType(0);
        journalEvent.setDeviceId(device);
        journalEvent.setVirtualFile(event.virtualFile);
        journalEvent.getVirtualFile().setUploadName(journalEvent.getTransmitId());
        journalEvent.getVirtualFile().setInternalName(journalEvent.getTransmitId());
        journalEvent.getVirtualFile().setLastAccessTime(current);
        journalEvent.getVirtualFile().setUser(instance.getUserMail());

        try {
            FileUploadResponse result = fileApi.doCreateFile(shareId, domainToken, journalEvent);
            // Posting to syncBus, which this class is also registered on, hands the outcome to any
            // subscriber that takes ResultHolder.
            eventBus.post(new ResultHolder(result));
        } catch (RetrofitError error) {
            eventBus.post(new ResultHolder(error));
        }
    }

    @Subscribe
    public final void onDeleteVirtualFile(DeleteVirtualFileRequest event) {
        if (!TextUtils.equals(baseUrl, event.baseUrl)) {
            return;
        }
        long current = Clock.now();
        AppSettings instance = AppSettings.instance;
        String device = instance.getAndroidId();
        String shareId = event.virtualFile.getShareId();
        // Here the token comes ready-made from the event instead of being built from the bare token.
        String publicToken = event.getDomainToken();

        ClientJournalEvent journalEvent = new ClientJournalEvent();
        journalEvent.setTransmitId(UUID.randomUUID().toString());
        // Type 1 marks a delete. The file is also flagged deleted and given the current write time
        // before it is sent.
        journalEvent.setClientJournalEventType(1);
        journalEvent.setDeviceId(device);
        journalEvent.setVirtualFile(event.virtualFile);
        journalEvent.getVirtualFile().setLastWriteTime(current);
        journalEvent.getVirtualFile().setDeleted(true);

        try {
            // The server addresses the file by share id and internal name. On success,
            // handleDeleteResponse removes the local copy in the background.
            FileUploadResponse result = fileApi.doDeleteFile(shareId, event.virtualFile.getInternalName(), publicToken, journalEvent);
            handleDeleteResponse(result);
        } catch (RetrofitError error) {
            responseBus.post(new ErrorHolder(error));
        }
    }

    @Subscribe
    public final void onLockVirtualFile(LockVirtualFileRequest event) {
        if (!TextUtils.equals(baseUrl, event.baseUrl)) {
            return;
        }

        AppSettings instance = AppSettings.instance;
        String device = instance.getAndroidId();
        String shareId = event.virtualFile.getShareId();
        String publicToken = event.getDomainToken();

        ClientJournalEvent journalEvent = new ClientJournalEvent();
        journalEvent.setTransmitId(UUID.randomUUID().toString());
        // Journal type is 13 when the event locks, otherwise 14 (unlock).
        journalEvent.setClientJournalEventType(event.lock ? 13 : 14);
        journalEvent.setDeviceId(device);
        // No timestamps are changed for a lock or an unlock, so only the type code tells the two
        // apart.
        journalEvent.setVirtualFile(event.virtualFile);

        try {
            FileUploadResponse result = fileApi.doUpdateFile(shareId, event.virtualFile.getInternalName(), publicToken, journalEvent);
            handleLockResponse(result);
        } catch (RetrofitError error) {
            // Retrofit errors reach subscribers as ResultOutcome, the same type used for lock
            // answers.
            responseBus.post(new ResultOutcome(error));
        }
    }

    @Subscribe
    public final void onRenameVirtualFile(RenameVirtualFileRequest event) {
        if (!TextUtils.equals(baseUrl, event.baseUrl)) {
            return;
        }
        // The timestamp comes from java.util.Date here, not from Clock.now as in the other
        // handlers.
        Date date = new Date();
        long current = date.getTime();
        AppSettings instance = AppSettings.instance;
        String device = instance.getAndroidId();
        String shareId = event.virtualFile.getShareId();
        String publicToken = event.getDomainToken();

        ClientJournalEvent journalEvent = new ClientJournalEvent();
        journalEvent.setTransmitId(UUID.randomUUID().toString());
        // Type 2 is the rename code. Apart from the type, only the write time is changed here.
        journalEvent.setClientJournalEventType(2);
        journalEvent.setDeviceId(device);
        journalEvent.setVirtualFile(event.virtualFile);
        journalEvent.getVirtualFile().setLastWriteTime(current);

        try {
            FileUploadResponse result = fileApi.doUpdateFile(shareId, event.virtualFile.getInternalName(), publicToken, journalEvent);
            handleRenameResponse(result);
        } catch (RetrofitError error) {
            responseBus.post(new FailureHolder(error));
        }
    }

    @Subscribe
    public final void onUpdateVirtualFile(UpdateVirtualFileRequest event) {
        if (!TextUtils.equals(baseUrl, event.url)) {
            return;
        }

        // Unlike lock, rename and delete, the token here is built from the bare domainToken with
        // the DomainToken prefix.
        long current = Clock.now();
        String shareId = event.virtualFile.getShareId();
        String publicToken = "DomainToken " + event.domainToken;

        ClientJournalEvent journalEvent = new ClientJournalEvent();
        journalEvent.setTransmitId(UUID.randomUUID().toString());
        journalEvent.setClientJournalEventType(3);
        // Device id and user come from the event's deviceId and user rather than AppSettings.
        journalEvent.setDeviceId(event.deviceId);
        journalEvent.setVirtualFile(event.virtualFile);
        // A fresh transmit id replaces the upload name while the internal name stays. The request
        // therefore still addresses the existing file by internal name, while its upload name
        // changes to the new transmit id.
        journalEvent.getVirtualFile().setUploadName(journalEvent.getTransmitId());
        journalEvent.getVirtualFile().setLastWriteTime(current);
        journalEvent.getVirtualFile().setUser(event.user);

        try {
            FileUploadResponse result = fileApi.doUpdateFile(shareId, event.virtualFile.getInternalName(), publicToken, journalEvent);
            // As with file creation, the answer or error goes back on syncBus as ResultHolder, and
            // no local store update happens.
            eventBus.post(new ResultHolder(result));
        } catch (RetrofitError error) {
            eventBus.post(new ResultHolder(error));
        }
    }

    /**
     * Removes one file's local traces: first the provider row, then its files on disk. The needed
     * ids are copied from the FileEntry at construction, so the task keeps no reference to the
     * entry.
     */
    public static final class DeleteFileTask implements Runnable {
        public String shareId;
        public String internalName;
        public String parentId;
        public Context context;

        public DeleteFileTask(Context context, FileEntry file) {
            this.context = context;
            this.parentId = file.getParentId();
            this.shareId = file.getShareId();
            this.internalName = file.getInternalName();
        }

        @Override
        public void run() {
            // The row is addressed by appending the internal name to filesUriAlt, so internal name
            // f1 gives filesUriAlt/f1.
            Uri uri = Uri.withAppendedPath(ProviderContract.FilesUris.filesUriAlt, this.internalName);
            context.getContentResolver().delete(uri, null, null);
            MediaFileManager instance = MediaFileManager.instance;
            // Second step remove local file
            instance.deleteRecursively(instance.buildFile(shareId, parentId, internalName));
        }
    }
}
