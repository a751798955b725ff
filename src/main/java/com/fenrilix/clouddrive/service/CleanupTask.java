/*
 * Runs one of two maintenance jobs for a MaintenanceService, chosen by mode. Mode 0 wipes all
 * local data, and any other value removes downloaded files older than the user's keep setting.
 * Both jobs use the shared database helper and MediaFileManager. On normal completion each job
 * sets its owner's atomic flag (wiping or removing) back to false.
 */
package com.fenrilix.clouddrive.service;

import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.RemoteException;

import kotlin.jvm.internal.Intrinsics;
import timber.log.Timber;
import com.fenrilix.clouddrive.provider.CloudDriveDbHelper;
import com.fenrilix.clouddrive.provider.ProviderContract;
import app.settings.AppSettings;
import app.events.dispatch.MediaFileManager;
import events.ClearDownloadsEvent;
import app.events.service.ClearSharesEvent;
import events.ResetEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public final class CleanupTask implements Runnable {
    public final int mode;
    public final MaintenanceService owner;

    @Override
    public void run(){
        // Any mode other than 0 falls to default, which is the old-file removal.
        switch (mode){
            default:{

                Timber.d("RemoveOldFiles STARTED");
                AppSettings settings = AppSettings.instance;
                if (AppSettings.instance != null) {
                    long keepPeriod;
                    long time = 0;
                    // Maps the setting index to a keep period in milliseconds: 0 is 86,400,000
                    // (one day), 1 is seven days, 2 fourteen, 3 thirty, 4 ninety, 5 is 180 days
                    // and 6 is 300,000 (five minutes). Any other index clears the flag and ends
                    // the job without touching files.
                    switch (settings.getKeepDownloadedFiles()) {
                        case 0:
                        {
                            time =  new Date().getTime();
                            keepPeriod = 86400000;
                            break;
                        }
                        case 1:
                        {
                            time = new Date().getTime();
                            keepPeriod =604800000;
                            break;
                        }

                        case 2:
                        {
                            time = new Date().getTime();
                            keepPeriod = 1209600000;
                            break;
                        }
                        case 3:
                        {
                            time =  new Date().getTime();
                            // The l suffix is needed from here on because these values exceed the
                            // int range.
                            keepPeriod = 2592000000l;
                            break;
                        }
                        case 4:
                        {
                            time =  new Date().getTime();
                            keepPeriod = 7776000000l;
                            break;
                        }
                        case 5:
                        {
                            time = new Date().getTime();
                            keepPeriod = 15552000000l;
                            break;
                        }
                        case 6:
                        {
                            time =  new Date().getTime();
                            keepPeriod = 300000;
                            break;
                        }
                        default: {
                            owner.removing.set(false);
                            Timber.d("RemoveOldFiles FINISHED");
                        }
                        return;
                    }
                    // Files downloaded before this moment are due. For example, with setting 0 and
                    // a clock of 1,000,000,000,000 ms, the threshold is 999,913,600,000.
                    long threshold = time - keepPeriod;
                    // downloaded is compared with a millisecond time, and its default of 0
                    // excludes a row, so only downloaded files older than the threshold are
                    // picked. Rows with sync set are kept, and COALESCE counts a NULL sync as 0.
                    Cursor cursor = CloudDriveDbHelper.companion.getInstance(owner.context).getReadableDatabase().query("virtual_files", new String[]{"share_id", "parent_id", "internal_name"}, "downloaded> 0 AND downloaded< ? AND  COALESCE(sync, 0) = 0", new String[]{Long.toString(threshold)}, null, null, null);
                    // All rows are read into a list and the cursor is closed before any file is
                    // deleted.
                    ArrayList<MaintenanceService.OldFile> oldFiles = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        MaintenanceService.OldFile oldFile = new MaintenanceService.OldFile();
                        oldFile.shareId = cursor.getString(0);
                        oldFile.parentId = cursor.getString(1);
                        oldFile.internalName = cursor.getString(2);
                        oldFiles.add(oldFile);
                    }
                    cursor.close();
                    Timber.d("RemoveOldFiles >>> Num. of files to be removed: %d (since %d) ", oldFiles.size(), threshold);
                    ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                    for (MaintenanceService.OldFile oldFile : oldFiles) {

                        File file = MediaFileManager.instance.buildFile(oldFile.shareId, oldFile.parentId, oldFile.internalName);
                        Timber.d("RemoveOldFiles >>> File to be removed: %s", file);
                        if (!MediaFileManager.instance.deleteRecursively(file)) {
                            Timber.d("RemoveOldFiles > removed failed");
                        }
                        // The row is reset to downloaded = 0 whether or not the deletion
                        // succeeded, so a file that could not be deleted is not selected again on
                        // the next run.
                        operations.add(ContentProviderOperation.newUpdate(ProviderContract.FilesUris.filesUriAlt).withValue("downloaded", 0).withSelection("internal_name=?", new String[]{oldFile.internalName}).build());
                    }
                    try {
                        // All updates go to the provider authority in one batch. On failure the
                        // error is only printed, and the flag is still cleared below.
                        owner.context.getContentResolver().applyBatch("com.fenrilix.procloud.provider", operations);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (OperationApplicationException e2) {
                        e2.printStackTrace();
                    }
                    owner.removing.set(false);
                    Timber.d("RemoveOldFiles FINISHED");
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("instance");
                    throw null;
                }
                return;
            }
            case 0:{
                try {
                    // A removal job that is still running is interrupted, and its removing flag is
                    // cleared here rather than left to that job.
                    Thread thread = owner.removalThread;
                    if (thread != null && thread.isAlive()) {
                        thread.interrupt();
                        owner.removing.set(false);
                    }

                    // The reset and clear events are posted on the sync bus before the tables and
                    // folders are emptied.
                    MaintenanceService.syncBus.post(new ResetEvent());
                    MaintenanceService.syncBus.post(new ClearDownloadsEvent());
                    MaintenanceService.syncBus.post(new ClearSharesEvent());
                    SQLiteDatabase db = CloudDriveDbHelper.companion.getInstance(owner.context).getWritableDatabase();
                    // Deletes every row but keeps the tables and their schema.
                    db.execSQL("DELETE FROM virtual_files");
                    db.execSQL("DELETE FROM managed_shares");
                    db.execSQL("DELETE FROM upload_queue");
                    MediaFileManager.instance.deleteRecursively(MediaFileManager.baseDir);
                    MediaFileManager.instance.deleteRecursively(MediaFileManager.tempDir);
                    if (MediaFileManager.pendingFiles.size()> 0) {
                        for (File file : MediaFileManager.pendingFiles) {
                            MediaFileManager.instance.deleteRecursively(file);
                        }
                    }
                    AppSettings settings = AppSettings.instance;
                    if (AppSettings.instance != null) {
                        settings.clearPassword();
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("instance");
                        throw null;
                    }
                }catch(Exception e){
                            e.printStackTrace();
                }
                // BusPostTask posts TimerEvent(3) through the owner's main handler once the wipe
                // has ended.
                owner.mainHandler.post(BusPostTask.instance);
                owner.wiping.set(false);
                return;
            }
        }
    }

    public CleanupTask(MaintenanceService owner,int mode){
        this.mode = mode ;
        this.owner = owner;
    }
}
