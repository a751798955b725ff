/*
 * Builds one WHERE clause in steps: each addSelection wraps its clause in parentheses and adds its
 * arguments in call order, so placeholders and values stay aligned. query, update and delete first
 * require tables to be set, then pass the joined selection and the argument array to
 * SQLiteDatabase.
 */
package db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the selections of one provider call, joined with AND, and their arguments in the same
 * order, then runs the query, update or delete on {@link #tables}.
 */
public final class QueryBuilder {
    public String tables;
    private final StringBuilder selection = new StringBuilder();
    /**
     * Arguments are appended in the same order as their clauses, so the nth ? in the joined
     * selection matches the nth element here.
     */
    private final List<String> selectionArgs;

    public QueryBuilder(int expectedArgs) {
        // expectedArgs only sets the initial capacity; more arguments can still be added.
        selectionArgs = new ArrayList<>(expectedArgs);
    }

    /** An empty selection adds nothing; its arguments must then be empty too. */
    public QueryBuilder addSelection(String clause, String... args) {
        if (TextUtils.isEmpty(clause)) {
            if (args != null && args.length > 0) {
                throw new IllegalArgumentException("Valid selection required when including arguments");
            }
            return this;
        }
        if (selection.length() > 0) {
            selection.append(" AND ");
        }
        // The parentheses keep a clause's own OR inside it: addSelection("a=? OR b=?", "1", "2")
        // then addSelection("c=?", "3") gives (a=? OR b=?) AND (c=?) with args [1, 2, 3].
        selection.append('(').append(clause).append(')');
        // A null args array adds nothing, for clauses without placeholders.
        if (args != null) {
            for (String arg : args) {
                selectionArgs.add(arg);
            }
        }
        return this;
    }

    public void assertTable() {
        if (tables == null) {
            throw new IllegalStateException("Table not specified");
        }
    }

    public String getFinalSelection() {
        return selection.toString();
    }

    public String[] getFinalSelectionParams() {
        return selectionArgs.toArray(new String[0]);
    }

    public Cursor query(SQLiteDatabase db, String[] projection, String sortOrder) {
        // Checking before the database call means a missing table surfaces as
        // IllegalStateException rather than as an SQLite error.
        assertTable();
        return db.query(tables, projection, getFinalSelection(), getFinalSelectionParams(), null, null, sortOrder);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        assertTable();
        return db.update(tables, values, getFinalSelection(), getFinalSelectionParams());
    }

    public int delete(SQLiteDatabase db) {
        assertTable();
        return db.delete(tables, getFinalSelection(), getFinalSelectionParams());
    }

    @Override
    public String toString() {
        return "QueryBuilder[table=" + tables + ", selection=" + getFinalSelection() + ", args=" + selectionArgs + "]";
    }
}
