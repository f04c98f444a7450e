/*
 * Defines the services table schema and its upgrade handling for the content provider: onCreate
 * builds the table, while onUpgrade only logs for step versions up to 2, so each later step leaves
 * the table and its rows untouched.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public final class ServicesTable extends SQLiteTableProvider {

    private static final String TAG = "ServicesTable";
    private static final String TRIGGER = "prevent_duplicate_keys";
    protected static final String TABLE_NAME = "services";
    public static final String AUTHORITY = "taxi.tornado.provider";
    public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));

    public interface Columns {
        String ROWID = "rowid";
        String ID = "srv_id";
        String PROTOCOL = "web";
        String IP = "srv_ip";
        String FORMAT = "srv_f";
        String DETAIL = "srv_info";
    }

    ServicesTable() {
        super(TABLE_NAME, true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // srv_id is a single INTEGER primary key and so an alias for SQLite's rowid, making ROWID
        // and ID the same value; the CHAR lengths are not enforced, since SQLite gives these
        // columns text affinity.
        final String createQuery =
                "CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] (" +
                    "[" + Columns.ID + "] INTEGER NOT NULL PRIMARY KEY UNIQUE," +
                    "[" + Columns.PROTOCOL + "] CHAR (8) NOT NULL," +
                    "[" + Columns.IP + "] TEXT NOT NULL," +
                    "[" + Columns.FORMAT + "] CHAR(5) NOT NULL," +
                    "[" + Columns.DETAIL + "] CHAR(6) NOT NULL" +
                ");";
        db.execSQL(createQuery);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Step versions above 2 match no case, so upgrades keep stored services.
        switch (newVersion) {
            case 0:
            case 1:
                Log.i(TAG, "Database version 1 or less is not updatable.");
                break;
            case 2:
                Log.i(TAG, "Database version 2 or less is not updatable.");
                break;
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
