/*
 * Defines the settings table, one row per unique val key with text in title, and the steps that
 * bring older databases to that shape. The provider calls onUpgrade once per step version; besides
 * steps 0 and 1, which log and fall into step 7, only steps 7, 9 and 11 touch the table, so
 * databases already at 11 or later keep their rows.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class SettingsTable extends SQLiteTableProvider {

    private static final String TAG = "SettingsTable";
    private static final String TRIGGER = "prevent_duplicate_keys";
    protected static final String TABLE_NAME = "settings";
    public static final String AUTHORITY = "taxi.tornado.provider";
    public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));

    public interface Columns {
        String ROWID = "rowid";
        /**
         * Used only in the step-7 and step-9 schemas; the step-11 rebuild and onCreate leave it
         * out.
         */
        @Deprecated String ID = "srv_id";
        String TYPE = "val";
        String JSON = "title";
    }

    SettingsTable() {
        super(TABLE_NAME, true);
    }

    /**
     * Holds only the text column; val and the implicit rowid are left out.
     */
    public static String[] getProjection() {
        return new String[]{
             Columns.JSON
        };
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE on val allows one row per key; with no primary key declared, rows are addressed
        // by SQLite's implicit rowid.
        final String createQuery =
                "CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] (" +
                    "[" + Columns.TYPE + "] CHAR (10) NOT NULL UNIQUE," +
                    "[" + Columns.JSON + "] TEXT" +
                ");";
        db.execSQL(createQuery);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        switch (newVersion) {
            case 0:
            case 1:
                Log.i(TAG, "Database version 1 or less is not updatable.");
            // With no break above, steps 0 and 1 also run this. It creates the table only when
            // missing and leaves an existing one as it is.
            case 7:
                db.execSQL("CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] (" +
                        "[" + Columns.ID + "]  INTEGER PRIMARY KEY NOT NULL UNIQUE," +
                        "[" + Columns.JSON + "] TEXT" +
                        ");");
                break;
            case 9:
                // Upgrading from 6 to 23: step 7 may create the srv_id table, step 9 drops it and
                // falls into the step-11 rebuild, and step 11 rebuilds once more, ending in the
                // onCreate shape with no rows.
                db.execSQL("DROP TABLE " + TABLE_NAME + ";");
                db.execSQL("CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] (" +
                        "[" + Columns.ID + "]  INTEGER PRIMARY KEY NOT NULL UNIQUE," +
                        "[" + Columns.TYPE + "] CHAR (10) NOT NULL ," +
                        "[" + Columns.JSON + "] TEXT" +
                        ");");
            case 11:
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                db.execSQL("CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] (" +
                        "[" + Columns.TYPE + "] CHAR (10) NOT NULL UNIQUE," +
                        "[" + Columns.JSON + "] TEXT" +
                        ");");
        }
    }

    @Override
    public Uri getBaseUri() {
        return CONTENT_URI;
    }

    public static String getTableName() {
        return TABLE_NAME;
    }
}
