/*
 * Creates and migrates the app's SQLite database of shares, virtual files and the upload queue.
 * One helper is built lazily by the companion's getInstance from the application context.
 * SQLiteOpenHelper then calls onCreate for a new database file, or onUpgrade when the stored
 * version is below 14. onUpgrade runs cumulative, version-gated steps that add columns with SQL
 * built by alterTableSql, checks with columnExists first where a column may already be there, and
 * ends by setting a preference flag for a later data migration.
 */
package com.fenrilix.clouddrive.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import kotlin.jvm.internal.Intrinsics;
import app.settings.AppSettings;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.Arrays;

public final class CloudDriveDbHelper extends SQLiteOpenHelper {
    /**
     * Holds the static helpers; the constructor argument is unused and null is passed in.
     */
    public static final HelperCompanion companion = new HelperCompanion(null);

    /**
     * Set once by getInstance and returned to every later caller.
     */
    public static  CloudDriveDbHelper instance;

    public static final class HelperCompanion {
        public HelperCompanion(DefaultConstructorMarker defaultConstructorMarker) {
        }

        /**
         * Builds an ADD COLUMN statement, with a DEFAULT clause only when defValue is not null.
         * defValue is pasted in as is, so a text default must carry its own quotes. For example
         * ("upload_queue", "priority", " INTEGER", "0") gives "ALTER TABLE upload_queue ADD COLUMN
         * priority  INTEGER DEFAULT 0"; the leading space callers put in the type only adds a
         * second space, which SQLite ignores.
         */
        public final String alterTableSql(String table, String field, String type, String defValue) {
            String format;
            if (defValue == null) {
                format = String.format("ALTER TABLE %s ADD COLUMN %s %s", Arrays.copyOf(new Object[]{table, field, type}, 3));
                Intrinsics.checkNotNullExpressionValue(format, "format(format, *args)");
            } else {
                format = String.format("ALTER TABLE %s ADD COLUMN %s %s DEFAULT %s", Arrays.copyOf(new Object[]{table, field, type, defValue}, 4));
                Intrinsics.checkNotNullExpressionValue(format, "format(format, *args)");
            }
            return format;
        }

        /**
         * Only the application context is kept, so the shared helper does not hold the Activity or
         * Service that first asked for it. The first ctx decides the context and later ones are
         * ignored.
         */
        public final CloudDriveDbHelper getInstance(Context ctx) {
            Intrinsics.checkNotNullParameter(ctx, "ctx");
            if (CloudDriveDbHelper.instance == null) {
                Context applicationContext = ctx.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(applicationContext, "ctx.applicationContext");
                CloudDriveDbHelper.instance = new CloudDriveDbHelper(applicationContext, null);
            }
            return CloudDriveDbHelper.instance;
        }
    }

    public CloudDriveDbHelper(Context context, DefaultConstructorMarker defaultConstructorMarker) {
        // The version number drives migrations: raising it makes SQLiteOpenHelper call onUpgrade
        // with the stored version on the next open. Each new step must then be added to onUpgrade,
        // and its column must also go into onCreate.
        super(context, "rushfilesdb", null, 14);
    }

    public final boolean columnExists(SQLiteDatabase db, String table, String field) {
        String sql = new String("pragma table_info('");
        sql += table +'\'' + ')' ;
        boolean found = false;
        Cursor rawQuery = db.rawQuery(sql, (String[]) null);
        if (rawQuery != null) {
            // column 1 of table_info holds the column name
            while (rawQuery.moveToNext()) {
                if (Intrinsics.areEqual(field, rawQuery.getString(1))) {
                    found = true;
                    break;
                }
            }
            rawQuery.close();
        }
        return found;
    }

    /**
     * Runs only for a new database file, and onUpgrade is not called afterwards. Each table here
     * must therefore already hold every column the upgrade steps add, or new installs would lack
     * it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Intrinsics.checkNotNullParameter(db, "db");
        String str = "CREATE TABLE managed_shares (_id INTEGER PRIMARY KEY ,vshare_id TEXT,share_id TEXT NOT NULL UNIQUE ,vshare_name TEXT,share_name TEXT,last_applied_journal_tick INTEGER,last_applied_journal_tick_local INTEGER,status INTEGER,share_changed INTEGER,file_share TEXT,acl_token TEXT,acl_type INTEGER,share_share_rights INTEGER,file_share_rights INTEGER,online INTEGER,vshare_server_url TEXT,share_path TEXT,cookie TEXT,last_updated INTEGER,original_tick INTEGER,sync INTEGER DEFAULT 0,domain_token TEXT,share_type INTEGER DEFAULT 0,parent_share_id TEXT,subshare_internal_name TEXT,association_type INTEGER,company_name TEXT)";
        db.execSQL(str);
        str = "CREATE TABLE virtual_files (_id INTEGER PRIMARY KEY ,share_id TEXT,download_url TEXT,download_name TEXT,internal_name TEXT NOT NULL UNIQUE ,tick INTEGER,parent_id TEXT,file_size INTEGER,public_name TEXT,creation_time INTEGER,last_access_time INTEGER,last_write_time INTEGER,attributes INTEGER,local INTEGER,user TEXT,downloaded INTEGER DEFAULT 0,sync INTEGER DEFAULT 0,state INTEGER DEFAULT 0,locked INTEGER DEFAULT 0,locked_by TEXT,file_type TEXT)";
        db.execSQL(str);
        str = "CREATE TABLE upload_queue (_id INTEGER PRIMARY KEY,internal_name TEXT NOT NULL UNIQUE ,share_id TEXT,parent_id TEXT,public_name TEXT,file_size INTEGER,file_hash TEXT,file_path TEXT,creation_time INTEGER DEFAULT 0,priority INTEGER DEFAULT 0)";
        db.execSQL(str);
        // Indexes parent_id and share_id of virtual_files, so queries that filter on either column
        // need not scan the whole table.
        str = "CREATE INDEX parent_id_idx ON virtual_files ( parent_id )";
        db.execSQL(str);
        str = "CREATE INDEX share_id_idx ON virtual_files ( share_id )";
        db.execSQL(str);
    }

    /**
     * Gates use <= rather than ==, so each step runs for every older version. A database at
     * version 8 runs the steps for 8, 9, 10, 11, 12 and 13 in that order, while one at 13 runs
     * only the last.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Intrinsics.checkNotNullParameter(db, "db");
        // Versions up to 4 stored data in differently named tables. Those tables are dropped,
        // their rows are lost, and the current schema is created. It already holds every column
        // that the later steps add, so none of them runs.
        if (oldVersion <= 4) {
            db.execSQL("DROP TABLE IF EXISTS ManagedShares");
            db.execSQL("DROP TABLE IF EXISTS VirtualFile");
            db.execSQL("DROP TABLE IF EXISTS DownloadQue");
            onCreate(db);
            return;
        }
        if (oldVersion <= 6) {
            // Checks first, so a database that already has file_path is left as it is instead of
            // the ALTER failing on a duplicate column.
            if (!columnExists(db, "upload_queue", "file_path")) {
                db.execSQL(companion.alterTableSql("upload_queue", "file_path", " TEXT", null));
            }
        }
        if (oldVersion <= 7) {
            db.execSQL(companion.alterTableSql("upload_queue", "priority", " INTEGER", "0"));
            db.execSQL(companion.alterTableSql("virtual_files", "state", " INTEGER", "0"));
        }
        if (oldVersion <= 8) {
            db.execSQL(companion.alterTableSql("upload_queue", "creation_time", " INTEGER", "0"));
        }
        if (oldVersion <= 9) {
            // The one check covers both columns: when domain_token already exists, share_type is
            // not added either.
            if (!columnExists(db, "managed_shares", "domain_token")) {
                db.execSQL(companion.alterTableSql("managed_shares", "domain_token", " TEXT", null));
                db.execSQL(companion.alterTableSql("managed_shares", "share_type", " INTEGER", "0"));
            }
        }
        if (oldVersion <= 10) {
            db.execSQL(companion.alterTableSql("managed_shares", "parent_share_id", " TEXT", null));
            db.execSQL(companion.alterTableSql("managed_shares", "subshare_internal_name", " TEXT", null));
        }
        if (oldVersion <= 11) {
            db.execSQL(companion.alterTableSql("virtual_files", "locked", " INTEGER", "0"));
            db.execSQL(companion.alterTableSql("virtual_files", "locked_by", " TEXT", null));
        }
        if (oldVersion <= 12) {
            // No default is given, so rows that exist at upgrade time hold NULL in
            // association_type; onCreate also declares it without a default.
            db.execSQL(companion.alterTableSql("managed_shares", "association_type", " INTEGER", null));
        }
        if (oldVersion <= 13) {
            db.execSQL(companion.alterTableSql("managed_shares", "company_name", " TEXT", null));
            db.execSQL(companion.alterTableSql("virtual_files", "file_type", " TEXT", null));
            // Sets a flag, in the preferences where the sync engine reads it, so the data migration
            // runs after the next full sync. AppSettings.instance must already be set when
            // upgrading from version 13 or earlier, otherwise this step throws.
            AppSettings appSettings = AppSettings.instance;
            if (appSettings != null) {
                appSettings.getCrashReportPreferences().edit().putBoolean("SHOULD_RUN_DATABASE_MIGRATION", true).apply();
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("instance");
                throw null;
            }
        }
    }
}
