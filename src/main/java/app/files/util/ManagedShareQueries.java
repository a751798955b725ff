/*
 * Reads share metadata from the managed_shares table, computes share sizes from virtual_files, and
 * writes the sync and downloaded flags. In virtual_files, attribute bit 16 marks a folder. The
 * size methods group rows by parent and folder into FolderSizeEntry lists, and sumFolderSizes
 * walks that folder tree breadth-first from a root. A share with share_type 1 is a sub-share:
 * findSubShareInfo returns its internal folder name and parent share id, and the size methods
 * branch on that result. The class keeps no state; it reaches data through
 * CloudDriveDbHelper.companion.getInstance or the content resolver.
 */
package app.files.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import androidx.core.util.Pair;

import kotlin.jvm.internal.Intrinsics;

import app.time.Clock;

import com.fenrilix.clouddrive.provider.CloudDriveDbHelper;
import com.fenrilix.clouddrive.provider.ProviderContract;

import app.filedb.FileStore2;
import app.filedb.UriUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.model.sync.FileEntry;
import app.model.sync.ShareAcl;
import app.model.sync.ShareInfo;

public final class ManagedShareQueries {
	/**
	 * Builds one ShareInfo per managed_shares row from fixed column positions: 2 is the share id,
	 * 4 the name, 20 the status, 22 the type, 23 the parent id and 24 the sub-share internal name.
	 * Because the query is SELECT *, these positions depend on the table's column order. An empty
	 * table yields an empty list.
	 */
	public static final List<ShareInfo> listManagedShares(Context context) {
		List<ShareInfo> shares = new ArrayList<>();
		Intrinsics.checkNotNull(context);
		Cursor cursor = CloudDriveDbHelper.companion.getInstance(context).getReadableDatabase().rawQuery("SELECT * FROM managed_shares", null);
		while (cursor.moveToNext()) {
			ShareInfo share = new ShareInfo();
			share.setShareId(cursor.getString(2));
			share.setParentShareId(cursor.getString(23));
			share.setShareName(cursor.getString(4));
			share.setSubShareInternalName(cursor.getString(24));
			share.setShareType(cursor.getInt(22));
			share.setStatus(cursor.getInt(20));
			shares.add(share);
		}
		cursor.close();
		return shares;
	}

	/**
	 * Maps the first row whose share_id matches, or returns null when no row matches. Unlike
	 * listManagedShares, it also builds a ShareAcl from column 10, and it leaves status unset.
	 */
	public static final ShareInfo findShareById(Context context, String shareId) {
		Intrinsics.checkNotNullParameter(shareId, "shareId");
		SQLiteDatabase db = ShareDatabases.openReadableDatabase(context, CloudDriveDbHelper.companion, context);
		Cursor cursor = db.query("managed_shares", null, "share_id=?", new String[]{shareId}, null, null, null);
		ShareInfo result = null;
		if (cursor.moveToNext()) {
			result = new ShareInfo();
			result.setShareId(cursor.getString(2));
			result.setShareName(cursor.getString(4));
			result.setParentShareId(cursor.getString(23));
			result.setSubShareInternalName(cursor.getString(24));
			result.setShareType(cursor.getInt(22));
			ShareAcl acl = new ShareAcl();
			acl.setAclToken(cursor.getString(10));
			result.setShareAcl(acl);
		}
		cursor.close();
		return result;
	}

	/**
	 * Uses the same mapping as findShareById but matches on subshare_internal_name; when several
	 * rows match, the first one is used.
	 */
	public static final ShareInfo findShareBySubShareName(Context context, String subShareName) {
		SQLiteDatabase db = ShareDatabases.openReadableDatabase(context, CloudDriveDbHelper.companion, context);
		Cursor cursor = db.query("managed_shares", null, "subshare_internal_name=?", new String[]{subShareName}, null, null, null);
		ShareInfo result = null;
		if (cursor.moveToNext()) {
			result = new ShareInfo();
			result.setShareId(cursor.getString(2));
			result.setShareName(cursor.getString(4));
			result.setParentShareId(cursor.getString(23));
			result.setSubShareInternalName(cursor.getString(24));
			result.setShareType(cursor.getInt(22));
			ShareAcl acl = new ShareAcl();
			acl.setAclToken(cursor.getString(10));
			result.setShareAcl(acl);
		}
		cursor.close();
		return result;
	}

	// Sums the sizes of the entries below rootId and all of its sub-folders; matched entries are removed from the list.
	public static final long sumFolderSizes(String rootId, List<FolderSizeEntry> pendingEntries, String parentShareInfo) {
		long total = 0L;
		ArrayDeque queue = new ArrayDeque();
		String currentId = rootId;
		// Each pass scans the remaining entries for children of currentId and then takes the next
		// queued folder. Entries whose parentId equals parentShareInfo match in any pass, so the
		// first pass takes all of them.
		while (currentId != null) {
			// Scanning backwards keeps the indices valid while matches are removed, and removal
			// means each entry is counted once. Example with root R: entries (R, F, 10, folder)
			// and (F, "", 5, file). The first pass adds 10 and queues F, the second adds 5, and
			// the total is 15.
			for (int i = pendingEntries.size() - 1; i >= 0; i--) {
				FolderSizeEntry entry = (FolderSizeEntry) pendingEntries.get(i);
				boolean matchesParent = Intrinsics.areEqual(entry.parentId, currentId)
						|| Intrinsics.areEqual(entry.parentId, parentShareInfo);
				if (matchesParent) {
					total += entry.size;
					if (entry.isFolder) {
						queue.add(entry.folderId);
					}
					pendingEntries.remove(i);
				}
			}
			// poll returns null once the queue is empty, which ends the walk.
			currentId = (String) queue.poll();
		}
		return total;
	}

	public static final Pair<String, String> getDomainAndToken(Context ctx, String shareId) {
		Intrinsics.checkNotNullParameter(ctx, "ctx");
		Cursor shareCursor = ctx.getContentResolver().query(UriUtils.appendPath(ProviderContract.SharesUris.uri, shareId), new String[]{"domain_token", "vshare_server_url"}, null, null, null);
		String domainToken = null;
		String vshareServerUrl = null;
		if (shareCursor != null) {
			while (shareCursor.moveToNext()) {
				domainToken = shareCursor.getString(0);
				vshareServerUrl = shareCursor.getString(1);
			}
			shareCursor.close();
		}
		// The pair is (domain, domain token): vshare_server_url holds the share's domain. It is the
		// reverse of the projection order; the last row wins, and both are null when no cursor is
		// returned.
		return new Pair<>(vshareServerUrl, domainToken);
	}

	/**
	 * The projection groups virtual_files by parent_id and folderId. folderId is the internal_name
	 * for folder rows and '' for other rows. Each folder therefore becomes its own group carrying
	 * its own file_size, and all files under one parent collapse into one summed group. Only
	 * downloaded rows and folders are included. Passing "" to sumFolderSizes also counts groups
	 * whose parent_id is empty.
	 */
	public static final long computeShareSize(Context context, String rootId, String shareId) {
		SQLiteDatabase db = ShareDatabases.openReadableDatabase(context, CloudDriveDbHelper.companion, context);
		String[] projection = {"parent_id", " CASE WHEN (( attributes & 16) = 16) THEN internal_name      ELSE ''  END as " + "folderId", " sum(file_size)"};
		Cursor cursor = db.query("virtual_files", projection, "share_id=? AND (downloaded!=0 OR (attributes& 16) = 16)", new String[]{shareId}, "parent_id, " + "folderId", null, null);
		List<FolderSizeEntry> entries = new ArrayList<>();
		while (cursor.moveToNext()) {
			FolderSizeEntry entry = new FolderSizeEntry();
			entry.parentId = cursor.getString(0);
			entry.folderId = cursor.getString(1);
			// A non-empty folderId marks the group as a folder, so sumFolderSizes queues it and
			// descends into it.
			entry.isFolder = !TextUtils.isEmpty(cursor.getString(1));
			entry.size = cursor.getLong(2);
			entries.add(entry);
		}
		cursor.close();
		return sumFolderSizes(rootId, entries, "");
	}

	/**
	 * Returns folderId itself when the shares provider has a row for it. Otherwise it returns the
	 * share id of the file entry with that internal name. It returns null when neither exists or
	 * when the provider gives no cursor.
	 */
	public static final String resolveShareId(Context context, String folderId) {
		Cursor shareCursor = context.getContentResolver().query(UriUtils.appendPath(ProviderContract.SharesUris.uri, folderId), null, null, null, null);
		if (shareCursor != null) {
			if (shareCursor.getCount() > 0) {
				shareCursor.close();
				return folderId;
			}
			shareCursor.close();
			Intrinsics.checkNotNull(folderId);
			FileEntry entry = FileStore2.instance.findByInternalName(context, folderId);
			if (entry != null) {
				return entry.getShareId();
			}
		}
		return null;
	}

	/**
	 * Groups the rows the same way as computeShareSize but counts every row of the share,
	 * downloaded or not. It then chooses the root and the extra parent key from the managed shares
	 * before summing.
	 */
	public static final long computeSubShareSize(Context context, String rootId, String shareId) {
		Cursor cursor;
		boolean isParent;
		Intrinsics.checkNotNullParameter(shareId, "shareId");
		SQLiteDatabase db = ShareDatabases.openReadableDatabase(context, CloudDriveDbHelper.companion, context);
		String[] projection = {"parent_id", " CASE WHEN (( attributes & 16) = 16) THEN internal_name      ELSE ''  END as " + "folderId", " sum(file_size)"};
		cursor = db.query("virtual_files", projection, "share_id=?", new String[]{shareId}, "parent_id, " + "folderId", null, null);
		List<FolderSizeEntry> entries = new ArrayList<>();
		while (cursor.moveToNext()) {
			FolderSizeEntry entry = new FolderSizeEntry();
			entry.parentId = cursor.getString(0);
			entry.folderId = cursor.getString(1);
			entry.isFolder = !TextUtils.isEmpty(cursor.getString(1));
			entry.size = cursor.getLong(2);
			entries.add(entry);
		}
		cursor.close();
		Intrinsics.checkNotNull(rootId);
		// When rootId is a share root, rootId is replaced below by the id of the managed share whose
		// subshare_internal_name equals it.
		boolean isShareRoot = FileStore2.instance.isShareRoot(context, rootId);
		// When no managed share matches, this stays "", so groups with an empty parent_id also
		// count.
		String parentShareInfo = "";
		List<ShareInfo> allShares = listManagedShares(context);
		Iterator it = allShares.iterator();
		isParent = false;
		while (it.hasNext()) {
			ShareInfo managedShare = (ShareInfo) it.next();
			// A share rooted at rootId under parent shareId supplies its own id, so entries whose
			// parent_id equals that id are counted as well.
			if (managedShare.getSubShareInternalName() != null && Intrinsics.areEqual(managedShare.getSubShareInternalName(), rootId) && Intrinsics.areEqual(managedShare.getParentShareId(), shareId)) {
				String parentShareId = managedShare.getShareId();
				Intrinsics.checkNotNull(parentShareId);
				parentShareInfo = parentShareId;
			}
			if (isShareRoot) {
				if (managedShare.getSubShareInternalName() != null && Intrinsics.areEqual(managedShare.getSubShareInternalName(), rootId)) {
					rootId = managedShare.getShareId();
				}
			} else if (!Intrinsics.areEqual(managedShare.getShareId(), rootId)) {
				isParent = true;
			}
		}
		Intrinsics.checkNotNull(rootId);
		long size = isParent ? sumFolderSizes(rootId, entries, parentShareInfo) : sumFolderSizes(rootId, entries, parentShareInfo);
		return size;
	}

	/**
	 * For a plain share, this sums the file sizes of its downloaded rows. For a sub-share, it adds
	 * computeShareSize for each direct sub-folder of the sub-share folder, then adds the
	 * downloaded sizes of the rows parented by that folder.
	 */
	public static final long computeDownloadedSize(Context context, String shareId) {
		String selection;
		String[] selectionArgs;
		long total = 0L;
		SQLiteDatabase db = ShareDatabases.openReadableDatabase(context, CloudDriveDbHelper.companion, context);
		String[] projection = {"sum(file_size)"};
		String selection2 = "share_id=? AND downloaded!=0";
		String[] selectionArgs2 = {shareId};
		Intrinsics.checkNotNullExpressionValue(db, "db");
		Intrinsics.checkNotNull(shareId);
		Pair<String, String> subShareInfoPair = findSubShareInfo(db, shareId);
		if (subShareInfoPair != null) {
			String subShareFolderName = (String) subShareInfoPair.first;
			FileStore2 fileStore2 = FileStore2.instance;
			FileEntry parentFileEntry = fileStore2.findByInternalName(context, subShareFolderName);
			List<ShareInfo> allShares = listManagedShares(context);
			boolean isFile = true;
			// For a share root, the folder name is swapped for the id of the managed share rooted at
			// it under the same parent share, if one exists.
			if (fileStore2.isShareRoot(context, subShareFolderName)) {
				Iterator it = allShares.iterator();
				String subShareId = subShareFolderName;
				while (it.hasNext()) {
					ShareInfo managedShare = (ShareInfo) it.next();
					if (managedShare.getSubShareInternalName() != null && Intrinsics.areEqual(managedShare.getSubShareInternalName(), subShareFolderName) && managedShare.getParentShareId() != null && Intrinsics.areEqual(managedShare.getParentShareId(), subShareInfoPair.second)) {
						subShareId = managedShare.getShareId();
					}
				}
				subShareFolderName = subShareId;
				isFile = true;
			} else if (parentFileEntry != null) {
				String parentInternalName = parentFileEntry.getInternalName();
				Intrinsics.checkNotNull(parentInternalName);
				fileStore2.listChildren(context, parentInternalName);
				isFile = true;
				// isFile becomes false when this share's parent is itself a managed share; the
				// final query then matches only rows parented by the folder.
				for (ShareInfo share : allShares) {
					if (Intrinsics.areEqual(share.getShareId(), shareId)) {
						for (ShareInfo candidateParent : allShares) {
							if (Intrinsics.areEqual(share.getParentShareId(), candidateParent.getShareId())) {
								isFile = false;
							}
						}
					}
				}
			}
			Intrinsics.checkNotNull(subShareFolderName);
			Iterator it2 = listSubFolderNames(context, subShareFolderName).iterator();
			while (it2.hasNext()) {
				String subFolderName = (String) it2.next();
				// resolveShareId may return null, in which case the check below throws.
				String subFolderShareId = resolveShareId(context, subFolderName);
				Intrinsics.checkNotNull(subFolderName);
				Intrinsics.checkNotNull(subFolderShareId);
				total += computeShareSize(context, subFolderName, subFolderShareId);
			}
			// With isFile true, rows whose parent_id equals the share id are also counted,
			// alongside the folder's own children.
			if (isFile) {
				selection = "parent_id IN (?,?) AND downloaded!=0";
				selectionArgs = new String[]{subShareFolderName, shareId};
			} else {
				selection = "parent_id=? AND downloaded!=0";
				selectionArgs = new String[]{subShareFolderName};
			}
		} else {
			selection = selection2;
			selectionArgs = selectionArgs2;
		}
		long total2 = total;
		Cursor cursor = db.query("virtual_files", projection, selection, selectionArgs, null, null, null);
		Long size = null;
		while (cursor.moveToNext()) {
			size = Long.valueOf(cursor.getLong(0));
		}
		cursor.close();
		// The sub-folder totals collected above are added only when the sum query produced a row;
		// otherwise the method returns 0.
		return size != null ? size.longValue() + total2 : 0L;
	}

	/**
	 * Returns share_name from the first matching row, or null when none matches.
	 */
	public static final String getShareName(Context context, String shareId) {
		SQLiteOpenHelper helper = CloudDriveDbHelper.companion.getInstance(context);
		Intrinsics.checkNotNull(helper);
		String str = null;
		Cursor cursor = helper.getReadableDatabase().query("managed_shares", new String[]{"share_name"}, "share_id=?", new String[]{shareId}, null, null, null);
		if (cursor.moveToNext()) {
			str = cursor.getString(0);
		}
		cursor.close();
		return str;
	}

	/**
	 * For a sub-share, this delegates to computeSubShareSize with the sub-share folder as root and
	 * the parent share id. Otherwise it sums file_size over all of the share's rows, with no
	 * filter on downloaded.
	 */
	public static final long getShareDownloadedSize(Context context, String shareId) {
		Intrinsics.checkNotNull(context);
		SQLiteOpenHelper helper = CloudDriveDbHelper.companion.getInstance(context);
		Intrinsics.checkNotNull(helper);
		SQLiteDatabase db = helper.getReadableDatabase();
		Intrinsics.checkNotNullExpressionValue(db, "db");
		Intrinsics.checkNotNull(shareId);
		Pair<String, String> subShareInfoPair = findSubShareInfo(db, shareId);
		if (subShareInfoPair != null) {
			String str = (String) subShareInfoPair.first;
			Object second = subShareInfoPair.second;
			Intrinsics.checkNotNullExpressionValue(second, "subShareInfoPair.second");
			return computeSubShareSize(context, str, (String) second);
		}
		String[] projection = {"sum(file_size)"};
		String selection = "share_id=?";
		Cursor cursor = db.query("virtual_files", projection, selection, new String[]{shareId}, null, null, null);
		Long downloadedSize = null;
		while (cursor.moveToNext()) {
			downloadedSize = Long.valueOf(cursor.getLong(0));
		}
		cursor.close();
		return downloadedSize != null ? downloadedSize.longValue() : 0L;
	}

	/**
	 * Lists only the direct child folders (bit 16) of folderId, one level deep. A null
	 * internal_name makes the check throw.
	 */
	public static final List<String> listSubFolderNames(Context context, String folderId) {
		SQLiteOpenHelper instance = CloudDriveDbHelper.companion.getInstance(context);
		Intrinsics.checkNotNull(instance);
		Cursor cursor = instance.getReadableDatabase().query("virtual_files", new String[]{"internal_name"}, "parent_id=? AND (attributes & 16) = 16", new String[]{folderId}, null, null, null);
		List<String> result = new ArrayList<>();
		while (cursor.moveToNext()) {
			String subFolder = cursor.getString(0);
			Intrinsics.checkNotNullExpressionValue(subFolder, "subFolder");
			result.add(subFolder);
		}
		cursor.close();
		return result;
	}

	/**
	 * Loads the sub-share rows (share_type 1) into a set of share and parent ids and a map from
	 * sub-share folder name to share id. When shareId plays neither role, it is returned
	 * unchanged. Otherwise the method climbs parent_id links from internalName until it reaches a
	 * mapped folder and returns that folder's share id. Example: A's parent is B and B maps to S,
	 * so the result is S. If the climb reaches a missing parent or a self-parent, the last name is
	 * returned.
	 */
	public static final String resolveRootShareId(Context context, String shareId, String internalName) {
		Intrinsics.checkNotNullParameter(shareId, "shareId");
		Intrinsics.checkNotNullParameter(internalName, "internalName");
		SQLiteDatabase database = ShareDatabases.openReadableDatabase(context, CloudDriveDbHelper.companion, context);
		Cursor cursor = database.query("managed_shares", new String[]{"share_id", "parent_share_id", "subshare_internal_name"}, "share_type=1", null, null, null, null);
		Set<String> resolvable = new HashSet<>();
		Map<String, String> subShareToShare = new HashMap<>();
		while (cursor.moveToNext()) {
			String string = cursor.getString(0);
			Intrinsics.checkNotNullExpressionValue(string, "cursor.getString(0)");
			resolvable.add(string);
			String string2 = cursor.getString(1);
			Intrinsics.checkNotNullExpressionValue(string2, "cursor.getString(1)");
			// A null parent_share_id or subshare_internal_name makes these checks throw.
			resolvable.add(string2);
			String string3 = cursor.getString(2);
			Intrinsics.checkNotNullExpressionValue(string3, "cursor.getString(2)");
			String string4 = cursor.getString(0);
			Intrinsics.checkNotNullExpressionValue(string4, "cursor.getString(0)");
			subShareToShare.put(string3, string4);
		}
		if (!resolvable.contains(shareId)) {
			return shareId;
		}
		String nameToResolve = internalName;
		while (true) {
			String resolvedShareId = subShareToShare.get(nameToResolve);
			if (resolvedShareId != null) {
				return resolvedShareId;
			}
			Cursor cursor2 = database.query("virtual_files", new String[]{"parent_id"}, "internal_name=?", new String[]{nameToResolve}, null, null, null);
			String parentName = null;
			if (cursor2 != null && cursor2.moveToNext()) {
				parentName = cursor2.getString(0);
			}
			if (parentName == null || parentName.equals(nameToResolve)) {
				return nameToResolve;
			}
			nameToResolve = parentName;
		}
	}

	/**
	 * Returns (subshare_internal_name, parent_share_id) when shareId is a type-1 sub-share, and
	 * null otherwise.
	 */
	public static final Pair<String, String> findSubShareInfo(SQLiteDatabase db, String shareId) {
		Cursor cursor = db.query("managed_shares", new String[]{"subshare_internal_name", "parent_share_id"}, "share_id=? AND share_type=1", new String[]{shareId}, null, null, null);
		if (cursor != null && cursor.moveToNext()) {
			Pair<String, String> result = new Pair<>(cursor.getString(0), cursor.getString(1));
			cursor.close();
			return result;
		}
		return null;
	}

	/**
	 * Updates only the direct children of parentId, writing straight to the database rather than
	 * through the provider.
	 */
	public static final void setChildrenSync(Context context, String parentId, boolean syncState) {
		SQLiteOpenHelper instance = CloudDriveDbHelper.companion.getInstance(context);
		Intrinsics.checkNotNull(instance);
		SQLiteDatabase db = instance.getWritableDatabase();
		ContentValues values = new ContentValues(1);
		values.put("sync", Boolean.valueOf(syncState));
		db.update("virtual_files", values, "parent_id=?", new String[]{parentId});
	}

	/**
	 * First updates the share's own row through the provider. Then, breadth-first, it updates each
	 * folder's children and queues that folder's sub-folders.
	 */
	public static final void setSyncRecursive(Context ctx, String shareId, boolean syncState) {
		Intrinsics.checkNotNullParameter(ctx, "ctx");
		ContentValues values = new ContentValues(1);
		values.put("sync", Boolean.valueOf(syncState));
		ctx.getContentResolver().update(UriUtils.appendPath(ProviderContract.FilesUris.filesUriAlt, shareId), values, null, null);
		ArrayDeque queue = new ArrayDeque();
		while (shareId != null) {
			setChildrenSync(ctx, shareId, syncState);
			queue.addAll(listSubFolderNames(ctx, shareId));
			String next = (String) queue.poll();
			// The walk stops when the polled id repeats the current one; the while condition ends
			// it when the queue is empty.
			if (Intrinsics.areEqual(shareId, next)) {
				return;
			}
			shareId = next;
		}
	}

	/**
	 * Stores Clock.now() as the downloaded value, or 0 to clear it; the size queries treat
	 * downloaded != 0 as downloaded.
	 */
	public static final void setDownloaded(Context ctx, String shareId, boolean downloaded) {
		Intrinsics.checkNotNullParameter(ctx, "ctx");
		ContentValues values = new ContentValues();
		values.put("downloaded", Long.valueOf(downloaded ? Clock.now() : 0L));
		ctx.getContentResolver().update(UriUtils.appendPath(ProviderContract.FilesUris.filesUriAlt, shareId), values, null, null);
	}

	/**
	 * Holds one grouped virtual_files row: the parent id, the folder's internal name ('' for
	 * summed files), a folder flag and a size. sumFolderSizes removes each entry from its list as
	 * it counts it.
	 */
	public static final class FolderSizeEntry {
		public String parentId;
		public String folderId;
		public boolean isFolder;
		public long size;
	}
}
