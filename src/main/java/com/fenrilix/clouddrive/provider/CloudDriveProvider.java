/*
 * Publishes the local sync database through the ContentResolver under a single authority. URIs map
 * to three tables: managed_shares, upload_queue behind the downloads paths, and virtual_files,
 * which also backs file-content URIs. insert, update and delete notify observers of the request
 * URI once their statements have run. Every table query registers its cursor on that URI, so lists
 * refresh when rows change. applyBatch and bulkInsert each run their whole set of writes in one
 * database transaction. openFile checks a row's downloaded flag, then decrypts the stored AES file
 * into a public or gallery directory and returns a read-only descriptor to that copy.
 */
package com.fenrilix.clouddrive.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import timber.log.Timber;

import app.events.dispatch.MediaFileManager;
import app.filedb.UriUtils;
import app.settings.AppSettings;

import com.fenrilix.procloud.R;


import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import db.QueryBuilder;

public class CloudDriveProvider extends ContentProvider {

  /**
   * The codes 1 to 9 that this matcher returns drive every switch in the class, so the same
   * numbers have to stay consistent across getType, insert, delete, update, query and openFile.
   */
  public static final UriMatcher uriMatcher;

  /**
   * Assigned in onCreate; every other method dereferences it without a null check.
   */
  public CloudDriveDbHelper dbHelper;

  static {
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    // For each table, the bare path is the collection code and one extra segment is the single-row
    // code. For example, shares/abc is code 2, and its last segment is used as the share_id.
    uriMatcher.addURI("com.fenrilix.procloud.provider", "shares", 1);
    uriMatcher.addURI("com.fenrilix.procloud.provider", "shares/*", 2);

    uriMatcher.addURI("com.fenrilix.procloud.provider", "files", 3);
    uriMatcher.addURI("com.fenrilix.procloud.provider", "files/*", 4);

    uriMatcher.addURI("com.fenrilix.procloud.provider", "downloads", 5);
    uriMatcher.addURI("com.fenrilix.procloud.provider", "downloads/*", 6);

    uriMatcher.addURI("com.fenrilix.procloud.provider", "files/*/*/*/*", 7);
    uriMatcher.addURI("com.fenrilix.procloud.provider", "files_stable/*/*/*/*", 8);

    // The temp path has no table behind it; only openFile handles code 9.
    uriMatcher.addURI("com.fenrilix.procloud.provider", "temp", 9);
  }

  @Override
  public String getType(Uri uri) {
    switch (uriMatcher.match(uri)) {
      case 1: {
        return "vnd.android.cursor.dir/vnd.com.fenrilix.procloud.shares";
      }
      case 2: {
        return "vnd.android.cursor.item/vnd.com.fenrilix.procloud.share";
      }
      case 3: {
        return "vnd.android.cursor.dir/vnd.com.fenrilix.procloud.files";
      }
      case 4: {
        return "vnd.android.cursor.item/vnd.com.fenrilix.procloud.file";
      }
      case 5: {
        return "vnd.android.cursor.dir/vnd.com.fenrilix.procloud.uploads";
      }
      case 6: {
        return "vnd.android.cursor.item/vnd.com.fenrilix.procloud.upload";
      }
      case 7:
      case 8: {
        // For file-content URIs the MIME type comes from the trailing path segment rather than
        // from a database row.
        String lastPathSeg = uri.getLastPathSegment();
        String mimeType = MediaFileManager.instance.getMimeType(lastPathSeg);

        return mimeType;
      }
      // Code 9 (temp) falls here, so getType throws for the temp URI.
      default:
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }
  }

  /**
   * Every operation runs inside one transaction. Each operation calls back into this provider's
   * insert, update or delete, and so reaches the database through the same dbHelper. Any
   * exception, including a runtime one that skips the catch, reaches the finally with the
   * transaction not marked successful, so it is rolled back. Change notifications are sent by each
   * operation as it runs, before the commit.
   */
  @Override
  public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
    SQLiteDatabase database = dbHelper.getWritableDatabase();
    ContentProviderResult[] results = new ContentProviderResult[operations.size()];

    int i = 0;
    database.beginTransaction();

    try {
      for (ContentProviderOperation operation : operations) {
        // The results array is passed in so that later operations can use back-references to the
        // results of earlier ones.
        results[i++] = operation.apply(this, results, i);
      }
      database.setTransactionSuccessful();

    } catch (OperationApplicationException e) {
      e.printStackTrace();
      throw e;
    } finally {
      database.endTransaction();
    }
    return results;
  }


  @Override
  public int bulkInsert(Uri uri, ContentValues[] values) {
    // Only the files collection (code 3) accepts a bulk insert; any other URI throws.
    switch (uriMatcher.match(uri)) {
      case 3: {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        int returnCount = 0;

        database.beginTransaction();
        Context context = getContext();
        String insertSql = context.getString(R.string.sql_bulk_insert__virtual_files);
        try {
          for (ContentValues value : values) {
            // The array order must match the placeholders of the SQL held in the string resource.
            // That is 18 values, with internal_name bound both first and last. A key missing from
            // a row's ContentValues binds as null.
            database.execSQL(insertSql, new Object[]{
                value.getAsString("share_id"),
                value.getAsString("download_url"),
                value.getAsString("download_name"),
                value.getAsString("internal_name"),
                value.getAsLong("tick"),
                value.getAsString("parent_id"),
                value.getAsLong("file_size"),
                value.getAsString("public_name"),
                value.getAsLong("creation_time"),
                value.getAsLong("last_access_time"),
                value.getAsLong("last_write_time"),
                value.getAsInteger("attributes"),
                value.getAsBoolean("local"),
                value.getAsString("user"),
                value.getAsBoolean("locked"),
                value.getAsString("locked_by"),
                value.getAsString("file_type"),
                value.getAsString("internal_name"),
            });
          }
          database.setTransactionSuccessful();
          // On success the method reports values.length and sends one notification for the whole
          // batch. An empty array commits nothing, returns 0, and still notifies.
          returnCount = values.length;

          context.getContentResolver().notifyChange(uri, null, false);

        } catch (Exception e) {
          // Any failure is only printed: the rows are rolled back, no notification is sent, and
          // the method returns 0.
          e.printStackTrace();
        } finally {
          database.endTransaction();
        }
        return returnCount;
      }

      default:
        throw new UnsupportedOperationException();
    }
  }


  @Override
  public boolean onCreate() {
    // Must succeed here because no other method checks dbHelper for null.
    dbHelper = CloudDriveDbHelper.companion.getInstance(getContext());
    return true;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    SQLiteDatabase database = dbHelper.getWritableDatabase();
    Uri result = null;

    switch (uriMatcher.match(uri)) {
      case 1: {
        // insertOrThrow throws SQLException on a constraint failure, so in that case no URI is
        // returned and no notification is sent.
        database.insertOrThrow("managed_shares", null, values);
        // Appends the inserted share_id to the shares URI, so the result matches code 2 and can be
        // queried as a single row.
        result = Uri.parse(ProviderContract.SharesUris.uri + "/" + values.getAsString("share_id"));
        break;
      }
      // Item URIs name one existing row, so inserting on them is rejected.
      case 2:
      case 4:
      case 6:
        throw new UnsupportedOperationException("Insert not supported on URI: " + uri);
      case 3: {
        database.insertOrThrow("virtual_files", null, values);
        result = Uri.parse(ProviderContract.FilesUris.filesUriAlt + "/" + values.getAsString("internal_name"));
        break;
      }
      case 5: {
        database.insertOrThrow("upload_queue", null, values);
        // The downloads paths are backed by the upload_queue table and keyed by internal_name.
        result = Uri.parse(ProviderContract.DownloadsUris.uri + "/" + values.getAsString("internal_name"));
        break;
      }
      default:
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }
    // this causes cursors with this uri to update
    getContext().getContentResolver().notifyChange(uri, null, false);

    return result;
  }


  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    int result = 0;

    SQLiteDatabase database = dbHelper.getWritableDatabase();
    QueryBuilder qb = new QueryBuilder(5);

    switch (uriMatcher.match(uri)) {
      case 1: { // shares
        qb.tables = "managed_shares";
        qb.addSelection(selection, selectionArgs);
        result = qb.delete(database);

        break;
      }
      case 2: { // share
        String shareId = uri.getLastPathSegment();

        qb.tables = "managed_shares";
        // The row key from the path is bound as a parameter instead of being spliced into the SQL,
        // and any selection from the caller is passed to the builder alongside it.
        qb.addSelection("share_id=?", shareId);
        qb.addSelection(selection, selectionArgs);
        result = qb.delete(database);

        break;
      }
      case 3: { // files
        qb.tables = "virtual_files";
        qb.addSelection(selection, selectionArgs);
        result = qb.delete(database);

        break;
      }
      case 4: {
        String internalName = uri.getLastPathSegment();

        qb.tables = "virtual_files";
        qb.addSelection("internal_name=?", internalName);
        qb.addSelection(selection, selectionArgs);
        result = qb.delete(database);

        break;
      }
      case 5: {
        qb.tables = "upload_queue";
        qb.addSelection(selection, selectionArgs);
        result = qb.delete(database);

        break;
      }
      case 6: { // upload
        String internalName = uri.getLastPathSegment();

        qb.tables = "upload_queue";
        qb.addSelection("internal_name=?", internalName);
        qb.addSelection(selection, selectionArgs);
        result = qb.delete(database);

        break;
      }
      default:
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }
    // this causes cursors with this uri to update
    getContext().getContentResolver().notifyChange(uri, null, false);

    // Observers are notified even when no row matched.
    return result;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    int result = 0;

    SQLiteDatabase database = dbHelper.getWritableDatabase();
    QueryBuilder qb = new QueryBuilder(5);

    switch (uriMatcher.match(uri)) {
      case 1: { // shares
        qb.tables = "managed_shares";
        qb.addSelection(selection, selectionArgs);
        result = qb.update(database, values);

        break;
      }
      case 2: { // share
        String shareId = uri.getLastPathSegment();

        qb.tables = "managed_shares";
        qb.addSelection("share_id=?", shareId);
        qb.addSelection(selection, selectionArgs);
        result = qb.update(database, values);

        break;
      }
      case 3: { // files
        qb.tables = "virtual_files";
        qb.addSelection(selection, selectionArgs);
        result = qb.update(database, values);

        break;
      }
      case 4: {
        String internalName = uri.getLastPathSegment();

        qb.tables = "virtual_files";
        qb.addSelection("internal_name=?", internalName);
        qb.addSelection(selection, selectionArgs);

        qb.assertTable();
        Timber.d("update() %s", qb);

        // This case bypasses qb.update so it can pass CONFLICT_REPLACE. If the new values clash
        // with another row on a unique constraint, SQLite deletes the clashing row and the update
        // goes ahead instead of failing.
        result = database.updateWithOnConflict(
                (String) qb.tables,
                values,
                qb.getFinalSelection(),
                qb.getFinalSelectionParams(),
                SQLiteDatabase.CONFLICT_REPLACE);

        break;
      }
      case 5: {
        qb.tables = "upload_queue";
        qb.addSelection(selection, selectionArgs);
        result = qb.update(database, values);

        break;
      }
      case 6: {
        String internalName = uri.getLastPathSegment();

        qb.tables = "upload_queue";
        qb.addSelection("internal_name=?", internalName);
        qb.addSelection(selection, selectionArgs);
        result = qb.update(database, values);

        break;
      }
      default:
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }
    // this causes cursors with this uri to update
    getContext().getContentResolver().notifyChange(uri, null, false);

    return result;
  }


  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // The mode argument is never read. File-content URIs always open read-only, and temp always
    // opens read-write.
    int match = uriMatcher.match(uri);
    String lastPathSeg = uri.getLastPathSegment();

    switch (match) {
      case 7: // files public
      case 8: { // files gallery
        List<String> pathSeg = uri.getPathSegments();

        // Segment 0 is files or files_stable. For example, files/s1/u1/n1/photo.jpg gives shareId
        // s1, userId u1 and internalName n1.
        String shareId = pathSeg.get(1);
        String userId = pathSeg.get(2);
        String internalName = pathSeg.get(3);

        SQLiteDatabase database = dbHelper.getReadableDatabase();
        QueryBuilder qb = new QueryBuilder(5);

        qb.tables = "virtual_files";
        qb.addSelection("internal_name=?", internalName);
        Cursor cursor = qb.query(database, new String[]{
                "downloaded",
        }, null);

        boolean finished = false;
        boolean downloaded = false;
        // If several rows carry the internal name, the flag of the last row wins. If there are no
        // rows, finished stays false and the method throws.
        while (cursor.moveToNext()) {
          // Any nonzero value in the downloaded column counts as downloaded.
          downloaded = 0 != cursor.getInt(0);
          finished = true;
        }
        cursor.close();
        if (!finished) {
          throw new FileNotFoundException(lastPathSeg);
        }
        if (!downloaded) {
          throw new FileNotFoundException(lastPathSeg + " is not yet downloaded");
        }
        MediaFileManager mediaFileManager = MediaFileManager.instance;
        File srcFile = mediaFileManager.buildFile(shareId, userId, internalName);
        if (srcFile.exists()) {
          // Public opens clear the public directory first. Gallery opens reuse a decrypted copy
          // that already exists there and skip decryption.
          if (match == 7) {
            mediaFileManager.clearPublicDir();
          }
          try {
            File dir = (match == 7)
                    ? mediaFileManager.getPublicDir()
                    : mediaFileManager.getGalleryDir();

            File destFile = new File(dir, internalName);
            // Compares canonical paths, so an internal name such as ../x that resolves outside the
            // target directory is refused.
            if (!isInsideDir(dir, destFile)) {
              throw new FileNotFoundException(lastPathSeg);
            }
            if (!destFile.exists()) {
              // the stored file is encrypted; write a decrypted copy
              FileInputStream in = new FileInputStream(srcFile);
              OutputStream out = new FileOutputStream(destFile);
              try {
                SecretKey secretKey = AppSettings.instance.getSecretKey();
                IvParameterSpec ivSpec = AppSettings.instance.getIvSpec();
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
                CipherInputStream cin = new CipherInputStream(in, cipher);
                byte[] buffer = new byte[1024];
                int len;
                // CipherInputStream returns -1 at the end, which stops the loop. The final block
                // and its padding are produced only once the whole source has been read.
                while ((len = cin.read(buffer)) >= 0) {
                  out.write(buffer, 0, len);
                }
                out.flush();
                out.close();
                cin.close();
              } catch (Exception ex) {
                // A partly written copy would be served as the whole file on the next open.
                destFile.delete();
                // Wrapping the error lets the outer catch turn it into a FileNotFoundException
                // that carries its message.
                throw new RuntimeException(ex);
              }
            }
            return ParcelFileDescriptor.open(destFile, ParcelFileDescriptor.MODE_READ_ONLY);
          } catch (Exception e) {
            // Every failure in this block, including the FileNotFoundException from the directory
            // check, surfaces as a FileNotFoundException.
            throw new FileNotFoundException(e.getMessage());
          }
        } else {
          // The flag is reset through the ContentResolver, which lands in this provider's update
          // for code 4 and notifies observers of that file's URI. The next open then fails at the
          // downloaded check instead of here.
          Context ctx = getContext();
          Uri fullUri = UriUtils.appendPath(ProviderContract.FilesUris.filesUriAlt, internalName);
          ContentValues values = new ContentValues();
          values.put("downloaded", Long.valueOf(0L));
          ctx.getContentResolver().update(fullUri, values, null, null);
          throw new FileNotFoundException(lastPathSeg + " is marked as downloaded but not on filesystem");
        }
      }
      case 9: { // temp.jpg
        // Every temp open shares this one cache file, which is created if it is absent.
        File file = new File(MediaFileManager.cacheDir, "temp.jpg");
        try {
          file.createNewFile();
          return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (Exception e) {
          throw new FileNotFoundException("temp.jpg");
        }
      }
    }
    // Codes 1 to 6, and URIs that match nothing, have no file content and end here.
    throw new FileNotFoundException(lastPathSeg);
  }

  /**
   * Adding the separator stops siblings with a common prefix from passing. With dir /data/pub, a
   * file at /data/public2/x fails because it does not start with /data/pub/. A directory path that
   * already ends in a separator, such as the root, is not given a second one.
   */
  private static boolean isInsideDir(File dir, File file) throws IOException {
    String dirPath = dir.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    SQLiteDatabase database = dbHelper.getReadableDatabase();
    QueryBuilder qb = new QueryBuilder(5);

    int match = uriMatcher.match(uri);
    Context context = getContext();

    switch (match) {
      case 1: { // shares
        qb.tables = "managed_shares";
        qb.addSelection(selection, selectionArgs);
        Cursor cursor = qb.query(database, projection, sortOrder);
        // setNotificationUri registers the cursor for this URI and its descendants. A change
        // notified on files/n1 therefore also refreshes a cursor opened on files.
        cursor.setNotificationUri(context.getContentResolver(), uri);

        return cursor;
      }
      case 2: { // share
        qb.tables = "managed_shares";
        String shareId = uri.getLastPathSegment();
        qb.addSelection("share_id=?", shareId);
        qb.addSelection(selection, selectionArgs);
        Cursor cursor = qb.query(database, projection, sortOrder);
        cursor.setNotificationUri(context.getContentResolver(), uri);

        return cursor;
      }
      case 3: { // files
        qb.tables = "virtual_files";
        qb.addSelection(selection, selectionArgs);
        Cursor cursor = qb.query(database, projection, sortOrder);
        cursor.setNotificationUri(context.getContentResolver(), uri);

        return cursor;
      }
      case 4: { // file
        String internal_name = uri.getLastPathSegment();
        qb.addSelection("internal_name=?", internal_name);

        qb.tables = "virtual_files";
        qb.addSelection(selection, selectionArgs);
        Cursor cursor = qb.query(database, projection, sortOrder);
        cursor.setNotificationUri(context.getContentResolver(), uri);

        return cursor;
      }
      case 5: {
        qb.tables = "upload_queue";
        qb.addSelection(selection, selectionArgs);
        Cursor cursor = qb.query(database, projection, sortOrder);
        cursor.setNotificationUri(context.getContentResolver(), uri);

        return cursor;
      }
      case 6: { // upload
        String internal_name = uri.getLastPathSegment();
        qb.addSelection("internal_name=?", internal_name);

        qb.tables = "upload_queue";
        qb.addSelection(selection, selectionArgs);
        Cursor cursor = qb.query(database, projection, sortOrder);
        cursor.setNotificationUri(context.getContentResolver(), uri);

        return cursor;
      }
      // File-content URIs have no rows to return, so callers get null rather than a cursor.
      case 7:
      case 8:
        return null;
    }
    // Temp and unmatched URIs throw here.
    throw new UnsupportedOperationException("Unknown uri: " + uri);
  }

}
