/*
 * Copies new photos and videos from the device media store into a configured destination folder as
 * file records, one run at a time. A main-bus request is checked against the import settings and
 * the storage read permission. An ImportTask then runs on TaskExecutor, while the static
 * importRunning flag keeps a second run from starting. The task resolves the destination to a
 * share id, gathers the names already there, and walks media rows added after the last stored
 * timestamp, recording each file and advancing that timestamp. If any file was added, an
 * ImportUploadEvent is posted on the sync bus.
 */
package com.fenrilix.clouddrive.service;

import timber.log.Timber;

import com.squareup.otto.Subscribe;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import app.events.dispatch.MediaFileManager;
import app.events.dispatch.TaskExecutor;
import app.events.status.ImportUploadEvent;
import app.events.sync.PermissionDeniedEvent;
import app.events.ui.ImportImagesRequest;
import app.filedb.FileRecord;
import app.filedb.FileStore;
import app.filedb.FileStore2;
import app.filedb.UriUtils;
import app.files.util.ShareDatabases;
import app.model.sync.FileEntry;
import app.settings.AppSettings;
import com.fenrilix.clouddrive.provider.CloudDriveDbHelper;
import com.fenrilix.clouddrive.provider.ProviderContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MediaImportService {

	public final Context context;


	/**
	 * Static, so it is shared by every instance; compareAndSet below lets at most one import task
	 * run in the process.
	 */
	public static final AtomicBoolean importRunning = new AtomicBoolean(false);


	public MediaImportService(Context context) {
		ServiceGlobals.mainBus.register(this);
		this.context = context;
	}


	@Subscribe
	public void onImportImagesRequest(ImportImagesRequest event) {

		// check if import functionality is enabled
		AppSettings settings = AppSettings.getInstance();

		// The import goes ahead if either the image or the video switch is on, and stops only when
		// both are off.
		if (!settings.getUserSettings().getBoolean("IMAGES_IMPORT_ACTIVE", false) && !settings.getUserSettings().getBoolean("VIDEOS_IMPORT_ACTIVE", false)) {
			Timber.v("SERVICE FINISHED: Import functionality is turned off!");
			return;
		}

		// check if destination is defined
		if (TextUtils.isEmpty(settings.getImportFolder())) {
			Timber.v("SERVICE FINISHED: No import destination folder defined!");
			return;
		}

		// check if at least one file type is defined
		if (settings.getImportFileTypes() == 0) {
			Timber.v("SERVICE FINISHED: No import types defined!");
			return;
		}

		// check if we have the storage read permission
		if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			Timber.v("SERVICE FINISHED: Read external storage permission has not been granted!");
			// The denial is posted on the main bus so a subscriber there can react, and no task is
			// started.
			ServiceGlobals.mainBus.post(new PermissionDeniedEvent());
			return;
		}

		// only launch one import task at the time
		if (importRunning.compareAndSet(false, true)) {
			ImportTask task = new ImportTask();
			// The flag is cleared however the task ends, a thrown exception too.
			TaskExecutor.Companion.execute(() -> {
				try {
					task.run();
				} finally {
					importRunning.set(false);
				}
			});
		}
	}


	public final class ImportTask implements Runnable {

		public final AppSettings settings;

		public int importedCount;
		public int examinedCount;
		public long importedBytes;

		/**
		 * Names already in the destination, set by run before importCursor is called; importCursor
		 * reads it for every row.
		 */
		public HashSet<String> existingNames;

		public ImportTask() {
			settings = AppSettings.getInstance();
		}

		public final void importCursor(Cursor cursor, int mediaType, String destinationShareId, String destinationFolderId) {

			// A null or empty cursor imports nothing and leaves the counters unchanged.
			if (cursor != null && cursor.getCount() > 0) {

				// find indices
				int dataIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
				int dateIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED);
				int nameIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME);
				int sizeIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE);

				while (cursor.moveToNext()) {

					// gather photo information

					String path = cursor.getString(dataIndex);
					// A row without a file path has nothing to read, so it is passed over.
					if (path == null) {
						continue;
					}
					long millis = cursor.getLong(dateIndex);
					long size = cursor.getLong(sizeIndex);
					String name = cursor.getString(nameIndex);
					Uri media = Uri.fromFile(new File(path));

					// Duplicates are matched by display name only, against the names present when
					// the run began.
					if (existingNames.contains(name)) {
						Timber.v("DUPLICATE OMITTED: %s", path);
						continue;
					}

					// import file
					Context context = MediaImportService.this.context;
					// MediaStore stores DATE_ADDED in seconds, so 1700000000 becomes 1700000000000
					// here.
					Long timestamp = millis * 1000L;
					String uuid = UUID.randomUUID().toString();
					if (name == null) {
						// A missing display name is resolved from the file itself, with the new
						// UUID passed along.
						name = MediaFileManager.instance.resolveFileName(context, media, uuid);
					}

					boolean importSuccessful;
					try {
						File file = new File(media.getPath());
						// A failure while reading, hashing or inserting marks only this file as
						// failed, and the loop goes on with the next row.
						String checksum = MediaFileManager.instance.calculateChecksum(new FileInputStream(file));
						long length = file.length();
						FileStore.insertFile(context, new FileRecord(destinationShareId, destinationFolderId, uuid, name, length, checksum, media.getPath(), timestamp));
						importSuccessful = true;
					} catch (IOException | NoSuchAlgorithmException | SecurityException | UnsupportedOperationException e) {
						e.printStackTrace();
						importSuccessful = false;
					}

					if (importSuccessful) {

						// update timestamp setting
						String settingKey = mediaType == 1 ? "IMPORTED_IMAGE_TIMESTAMP" : "IMPORTED_VIDEO_TIMESTAMP";
						// The raw seconds value is stored, the same unit as the DATE_ADDED > ?
						// query, so the next run starts after this file. The rows are sorted
						// ascending, so the stored value rises as files are imported.
						settings.getUserSettings().edit().putLong(settingKey, millis).apply();

						importedCount++;
						// Sums MediaStore's SIZE column, not the file length written into the
						// record.
						importedBytes += size;
						Timber.v("NEW FILE IMPORTED: %s", path);

					} else {
						Timber.v("FILE CANNOT BE IMPORTED: %s", path);
					}
				}
			}
		}

		@Override
		public void run() {

			String destinationInternalName = this.settings.getImportFolder();
			// The import file types form a bit mask: 1 for images and 2 for videos, so 3 imports
			// both and 2 imports videos only.
			boolean shouldImportImages = (this.settings.getImportFileTypes() & 1) != 0;
			boolean shouldImportVideos = (this.settings.getImportFileTypes() & 2) != 0;
			// Per-type lower bounds, excluded from the media queries below, so already imported
			// rows aren't read again.
			long lastImportedImage = this.settings.getImportedTimestamp(1);
			long lastImportedVideo = this.settings.getImportedTimestamp(2);

			Context ctx = MediaImportService.this.context;

			// resolve destination internal name to its share id

			String destinationShareId = null;

			// If the shares provider returns rows for the name, the name is itself a share id.
			// Otherwise the entry with that internal name supplies the share id. A null cursor
			// skips both lookups.
			Cursor pathCursor = ctx.getContentResolver().query(UriUtils.appendPath(ProviderContract.SharesUris.uri, destinationInternalName), null, null, null, null);

			if (pathCursor != null) {
				if (pathCursor.getCount() > 0) {
					// destinationInternalName is actually a shareId
					destinationShareId = destinationInternalName;
				}
				pathCursor.close();

				if (destinationShareId == null) {

					FileEntry destinationFileEntry = FileStore2.instance.findByInternalName(ctx, destinationInternalName);

					if (destinationFileEntry != null) {
						destinationShareId = destinationFileEntry.getShareId();
					}
				}
			}

			// Clearing the folder setting makes later requests stop at the empty-destination check
			// instead of failing here again.
			if (destinationShareId == null) {

				String msg = "IMPORT FINISHED: Import folder is missing";

				Timber.v(msg);

				// clean up erroneous settings
				this.settings.setImportFolder(null);

				importRunning.set(false);
				return;
			}

			Timber.v("IMPORT STARTED: destination = %s, images = %s; videos = %s", destinationInternalName, shouldImportImages, shouldImportVideos);

			// list names in the destination and keep them in a hash set

			Cursor cursor = ShareDatabases.openReadableDatabase(ctx, CloudDriveDbHelper.companion, ctx)
					.query("virtual_files", new String[]{"public_name"}, "parent_id=? AND (attributes & 16) = 0", new String[]{destinationInternalName}, null, null, null);

			// Collects public names of rows whose parent_id is the destination name and whose
			// attributes have the 16 bit clear.
			HashSet<String> nameSet = new HashSet<>(cursor.getCount());

			while (cursor.moveToNext()) {
				String name = cursor.getString(0);
				nameSet.add(name);
			}
			cursor.close();

			this.existingNames = nameSet;

			// import images

			if (shouldImportImages) {
				Cursor mediaCursor = MediaImportService.this.context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[]{MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.DATE_ADDED, MediaStore.Files.FileColumns.SIZE},
						MediaStore.Files.FileColumns.DATE_ADDED + " >?", new String[]{Long.toString(lastImportedImage)}, MediaStore.Files.FileColumns.DATE_ADDED + " ASC");

				// Every matched row counts as examined, skipped ones included, and a null cursor
				// adds zero.
				this.examinedCount += mediaCursor == null ? 0 : mediaCursor.getCount();
				// Media type 1 makes importCursor store progress under the image timestamp key,
				// and 2 under the video key.
				importCursor(mediaCursor, 1, destinationShareId, destinationInternalName);
				if (mediaCursor != null) {
					mediaCursor.close();
				}
			}

			// import videos

			if (shouldImportVideos) {
				Cursor mediaCursor = MediaImportService.this.context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
						new String[]{MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.DATE_ADDED, MediaStore.Files.FileColumns.SIZE},
						MediaStore.Files.FileColumns.DATE_ADDED + " >?", new String[]{Long.toString(lastImportedVideo)}, MediaStore.Files.FileColumns.DATE_ADDED + " ASC");

				this.examinedCount += mediaCursor == null ? 0 : mediaCursor.getCount();
				importCursor(mediaCursor, 2, destinationShareId, destinationInternalName);
				if (mediaCursor != null) {
					mediaCursor.close();
				}
			}

			Timber.v(">>> IMPORT SUMMARY: added files / examined files: %d/%d; size = %s", this.importedCount, this.examinedCount, MediaFileManager.instance.formatSize(this.importedBytes));

			// An upload is requested only when something was added, so a summary of 0/5 posts
			// nothing.
			if (this.importedCount > 0) {
				ServiceGlobals.syncBus.post(new ImportUploadEvent());
				Timber.v("IMPORT FINISHED: Uploading started...");
			}

			importRunning.set(false);
		}
	}
}
