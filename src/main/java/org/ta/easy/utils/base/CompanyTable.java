package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Cache of the company list: one row per company, keyed by srv_id, with the company's JSON from
 * the list download in setting. Read back when the list cannot be loaded.
 */
public class CompanyTable extends SQLiteTableProvider {

    protected static final String TABLE_NAME = "companies";
    public static final String AUTHORITY = "taxi.tornado.provider";
    public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));

    public interface Columns {
        String ID = "srv_id";
        String SETTING = "setting";
    }

    CompanyTable() {
        super(TABLE_NAME, true);
    }

    /**
     * setting sits at index 1, where TaxiService(Cursor) reads it.
     */
    public static String[] getProjection() {
        return new String[]{
                Columns.ID,
                Columns.SETTING
        };
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(getCreateQuery());
    }

    /**
     * Databases made by older versions have no such table, so every step creates it if it is
     * missing and keeps the rows of an existing one.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(getCreateQuery());
    }

    private static String getCreateQuery() {
        // srv_id is the primary key, so the replace-on-conflict insert in SQLiteTableProvider
        // swaps a company's old row for the new one instead of adding a second row.
        return "CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] (" +
                    "[" + Columns.ID + "] INTEGER NOT NULL PRIMARY KEY UNIQUE," +
                    "[" + Columns.SETTING + "] TEXT" +
                ");";
    }

    @Override
    public Uri getBaseUri() {
        return CONTENT_URI;
    }

    public static String getTableName() {
        return TABLE_NAME;
    }
}
