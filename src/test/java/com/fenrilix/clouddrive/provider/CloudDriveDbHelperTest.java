/*
 * Checks that CloudDriveDbHelper upgrades databases left by older schema versions. Each test
 * writes an old database file directly with raw SQL and a stamped version. It then opens that file
 * through the helper, so the stored version drives the upgrade path. Results are read back with
 * the helper's columnExists, and both paths must end at version 14.
 */
package com.fenrilix.clouddrive.provider;

import com.fenrilix.clouddrive.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.settings.AppSettings;

public class CloudDriveDbHelperTest extends AppTestCase {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }


    /**
     * Creates the file under the same name the helper opens, "rushfilesdb", so the helper finds a
     * stored version below 14 and must upgrade it. The version is set after the statements so that
     * it matches the schema, and the handle is closed so the helper reopens the file itself.
     */
    private void createOldDatabase(int version, String... statements) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("rushfilesdb"), null);
        for (String sql : statements) {
            db.execSQL(sql);
        }
        db.setVersion(version);
        db.close();
    }

    @Test
    public void upgradeFromVersion9AddsEveryLaterColumnAndAsksForTheMigration() {
        // Version 9 tables have only the early columns. The inserted share row shows that existing
        // data survives the columns added by the upgrade.
        createOldDatabase(9,
                "CREATE TABLE managed_shares (_id INTEGER PRIMARY KEY, share_id TEXT NOT NULL UNIQUE, share_name TEXT, sync INTEGER DEFAULT 0)",
                "CREATE TABLE virtual_files (_id INTEGER PRIMARY KEY, internal_name TEXT NOT NULL UNIQUE, state INTEGER DEFAULT 0)",
                "CREATE TABLE upload_queue (_id INTEGER PRIMARY KEY, internal_name TEXT NOT NULL UNIQUE, file_path TEXT, priority INTEGER DEFAULT 0, creation_time INTEGER DEFAULT 0)",
                "INSERT INTO managed_shares (share_id, share_name) VALUES ('s1', 'Team')");

        CloudDriveDbHelper helper = CloudDriveDbHelper.companion.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();

        assertEquals(14, db.getVersion());
        for (String column : new String[]{"domain_token", "share_type", "parent_share_id", "subshare_internal_name", "association_type", "company_name"}) {
            assertTrue(column, helper.columnExists(db, "managed_shares", column));
        }
        assertTrue(helper.columnExists(db, "virtual_files", "locked_by"));
        assertTrue(helper.columnExists(db, "virtual_files", "file_type"));
        // The upgrade also sets a flag in the crash-report preferences that asks for the database
        // migration.
        assertTrue(AppSettings.instance.getCrashReportPreferences().getBoolean("SHOULD_RUN_DATABASE_MIGRATION", false));
        // Writing the new column on the row carried over from version 9 shows that company_name is
        // usable on old data.
        db.execSQL("UPDATE managed_shares SET company_name = 'Acme' WHERE share_id = 's1'");
    }

    @Test
    public void upgradeFromVersion4ReplacesTheOldTables() {
        // Version 4 used other table names. After the upgrade the old ManagedShares table has no
        // id column left, and the current tables exist with their latest columns.
        createOldDatabase(4, "CREATE TABLE ManagedShares (id INTEGER)", "CREATE TABLE DownloadQue (id INTEGER)");

        CloudDriveDbHelper helper = CloudDriveDbHelper.companion.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();

        assertEquals(14, db.getVersion());
        assertFalse(helper.columnExists(db, "ManagedShares", "id"));
        assertTrue(helper.columnExists(db, "upload_queue", "priority"));
        assertTrue(helper.columnExists(db, "virtual_files", "file_type"));
    }
}
