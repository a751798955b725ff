package com.fenrilix.clouddrive.service;

import android.content.ContentProviderOperation;
import android.content.Context;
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

/**
 * Mode 0 wipes all local data. Any other mode removes downloaded files older than the keep period.
 */
public final class CleanupTask implements Runnable {
    public final int mode;
    public final MaintenanceService owner;

    @Override
    public void run(){
        switch (mode){
            default:{

                Intrinsics.checkNotNullParameter((MaintenanceService)owner, "this$0");
                Object[] emptyStrings = new Object[0];
                Timber.d("RemoveOldFiles STARTED", emptyStrings);
                AppSettings settings = AppSettings.instance;
                if (AppSettings.instance != null) {
                    long keepPeriod;
                    long time = 0;
                    // Settings 0 to 5 keep files 1, 7, 14, 30, 90 or 180 days, and 6 keeps them 5
                    // minutes. Any other value clears the flag and returns without removing
                    // anything.
                    switch (Integer.valueOf(settings.getKeepDownloadedFiles())) {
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
                            Object[] strings = new Object[0];
                            Timber.d("RemoveOldFiles FINISHED", strings);
                        }
                        return;
                    }
                    // With setting 1 and now = 1,000,000,000,000, threshold is 1,000,000,000,000 -
                    // 604,800,000 = 999,395,200,000.
                    long threshold = time - keepPeriod;
                    Context context = owner.context;
                    Intrinsics.checkNotNull(context);
                    // downloaded holds a download time in ms, and 0 means not downloaded. Rows
                    // with sync set are kept, and COALESCE treats a null sync as 0.
                    Cursor cursor = CloudDriveDbHelper.companion.getInstance(context).getReadableDatabase().query("virtual_files", new String[]{"share_id", "parent_id", "internal_name"}, "downloaded> 0 AND downloaded< ? AND  COALESCE(sync, 0) = 0", new String[]{Long.toString(threshold)}, null, null, null);
                    ArrayList<MaintenanceService.Settings2> settings2 = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        MaintenanceService.Settings2 settings3 = new MaintenanceService.Settings2();
                        settings3.label =(cursor.getString(0));
                        settings3.location = (cursor.getString(1));
                        settings3.identifier = (cursor.getString(2));
                        settings2.add(settings3);
                    }
                    cursor.close();
                    Object[] strings2 = new Object[]{Integer.valueOf(settings2.size()), Long.valueOf(threshold)};
                    Timber.d("RemoveOldFiles >>> Num. of files to be removed: %d (since %d) ", strings2);
                    ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                    for (MaintenanceService.Settings2 sett : settings2) {

                        File file2 = MediaFileManager.instance.buildFile(sett.label, sett.location, sett.identifier);
                        Object[] strings3 = new Object[]{file2.toString()};
                        Timber.d("RemoveOldFiles >>> File to be removed: %s", strings3);
                        // A failed delete is only logged. The row is still reset to downloaded 0
                        // below.
                        if (!MediaFileManager.instance.deleteRecursively(file2)) {
                            Timber.d("RemoveOldFiles > removed failed");
                        }
                        String[] strings4 = {sett.identifier};
                        ContentProviderOperation build = ContentProviderOperation.newUpdate(ProviderContract.FilesUris.filesUriAlt).withValue("downloaded", Integer.valueOf(0)).withSelection("internal_name=?", strings4).build();
                        Intrinsics.checkNotNullExpressionValue(build, "newUpdate(CONTENT_URI)\n …\n                .build()");
                        operations.add(build);
                    }
                    // A failed batch is only printed, and the removing flag is still cleared.
                    try {
                        owner.context.getContentResolver().applyBatch("com.fenrilix.procloud.provider", operations);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (OperationApplicationException e2) {
                        e2.printStackTrace();
                    }
                    owner.removing.set(false);
                    Object[] strings5 = new Object[0];
                    Timber.d("RemoveOldFiles FINISHED", strings5);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("instance");
                    throw null;
                }
                return;
            }
            case 0:{
                Intrinsics.checkNotNullParameter((MaintenanceService)owner, "this$0");
                try {
                    // Stops a running removal first and clears its flag, since the wipe deletes
                    // the same files and rows.
                    Thread thread = owner.removalThread;
                    if (thread != null && thread.isAlive()) {
                        Thread thread2 = owner.removalThread;
                        Intrinsics.checkNotNull(thread2);
                        thread2.interrupt();
                        owner.removing.set(false);
                    }

                    MaintenanceService.taskExecutor.post(new ResetEvent());
                    MaintenanceService.taskExecutor.post(new ClearDownloadsEvent());
                    MaintenanceService.taskExecutor.post(new ClearSharesEvent());
                    Context context = owner.context;
                    CloudDriveDbHelper.HelperCompanion companion = CloudDriveDbHelper.companion;
                    Intrinsics.checkNotNull(context);
                    SQLiteDatabase db = companion.getInstance(context).getWritableDatabase();
                    // Rows are deleted but the tables stay, so the schema and version are kept.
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
                // The completion event is posted through the main handler, so it is sent on that
                // handler's thread.
                owner.mainHandler.post(BusPostTask.instance);
                owner.wiping.set(false);
                return;
            }
        }
    }

    public CleanupTask(MaintenanceService owner,int mode){
        this.mode = mode ;
        this.owner = (MaintenanceService)owner;
    }
}
