package org.ta.easy.utils.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.sql.SQLException;

/**
 * One table behind SQLiteContentProvider: the subclass creates and upgrades it, this class runs
 * the provider's query and write operations on it. The table name is held here under another
 * name than getTableName, because every table declares a static getTableName() of its own.
 */
public abstract class SQLiteTableProvider {

    private final String mName;
    private final boolean mIsTable;

    /**
     * @param tableName - the table's name in the database
     * @param isTable - false for a read-only view; the provider then refuses writes
     */
    protected SQLiteTableProvider(String tableName, boolean isTable) {
        mName = tableName;
        mIsTable = isTable;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public abstract Uri getBaseUri();

    public boolean isTable() {
        return mIsTable;
    }

    public Cursor query(SQLiteDatabase db, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // No grouping or having clause is used. A null sort order leaves the row order to SQLite.
        return db.query(mName, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Inserts every row in one transaction and returns how many went in. A failing row rolls the
     * whole batch back.
     */
    public int bulkInsert(SQLiteDatabase db, ContentValues[] values) throws SQLException {
        // count grows only after insert returns, and a throw skips the return. So a returned
        // number means every row went in. An empty array commits an empty transaction and returns
        // 0.
        int count = 0;
        db.beginTransaction();
        try {
            for (ContentValues row : values) {
                insert(db, row);
                count++;
            }
            // Without this mark endTransaction rolls back. It is reached only when every insert
            // returned.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /**
     * A row whose key or unique column matches an existing row replaces it, so the tables can be
     * written again with fresh data (companies after each list download, settings on each
     * authorization). A constraint failure comes back as java.sql.SQLException, which the
     * provider logs.
     */
    public long insert(SQLiteDatabase db, ContentValues values) throws SQLException {
        try {
            long rowId = db.insertWithOnConflict(mName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            // insertWithOnConflict can report a failure as -1 instead of throwing. Both paths end
            // in the same checked exception.
            if (rowId == -1)
                throw new SQLException("Failed to insert a row into " + mName);
            return rowId;
        } catch (android.database.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    /**
     * A null selection deletes every row of the table.
     */
    public int delete(SQLiteDatabase db, String selection, String[] selectionArgs) {
        return db.delete(mName, selection, selectionArgs);
    }

    public int update(SQLiteDatabase db, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(mName, values, selection, selectionArgs);
    }
}
