/*
 * Returns the readable database of the helper that companion.getInstance yields for the second
 * context. The first context is only null-checked, and a null helper also throws.
 */
package app.files.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import kotlin.jvm.internal.Intrinsics;

import com.fenrilix.clouddrive.provider.CloudDriveDbHelper;

/** Opens the readable database of the given helper companion. */
public final class ShareDatabases {
	public static SQLiteDatabase openReadableDatabase(Context ctx, CloudDriveDbHelper.HelperCompanion companion, Context context) {
		Intrinsics.checkNotNull(ctx);
		SQLiteOpenHelper helper = companion.getInstance(context);
		Intrinsics.checkNotNull(helper);
		return helper.getReadableDatabase();
	}
}
