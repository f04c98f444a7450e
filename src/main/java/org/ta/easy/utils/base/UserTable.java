/*
 * Defines the user table, keyed by srv_id with name, contact, code, picture and token columns, and
 * its upgrade steps. onCreate builds it on a fresh database. During an upgrade the provider calls
 * onUpgrade once per step version, and only steps 20 and 21 change anything, rebuilding the table
 * in the shape onCreate produces.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class UserTable extends SQLiteTableProvider {

    private static final String TAG = "UserTable";
    private static final String TRIGGER = "prevent_duplicate_keys";
    protected static final String TABLE_NAME = "user";
    public static final String AUTHORITY = "taxi.tornado.provider";
    public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));

    /**
     * ROWID and srv_id name the same value, because srv_id is a single INTEGER primary key and so
     * an alias for SQLite's rowid.
     */
    public interface Columns {
        String ROWID = "rowid";
        String ID = "srv_id";
        String FNAME = "fname";
        String LNAME = "lname";
        String MNAME = "mname";
        String EMAIL = "email";
        String PHONE = "phone";
        String PICTURE = "ava";
        String TOKEN = "token";
        String CODE = "code";
    }


    UserTable() {
        super(TABLE_NAME, true);
    }

    /**
     * Returns a new array each call with every column except srv_id and the ava blob, so a cursor
     * built from it has phone at index 0 and email at index 6.
     */
    public static String[] getProjection() {
        return new String[]{
                Columns.PHONE,
                Columns.CODE,
                Columns.TOKEN,
                Columns.FNAME,
                Columns.LNAME,
                Columns.MNAME,
                Columns.EMAIL
        };
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Apart from srv_id, phone is the only column that rejects NULL, so an insert without it
        // fails the constraint.
        final String createQuery =
                "CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] (" +
                    "[" + Columns.ID + "] INTEGER NOT NULL PRIMARY KEY UNIQUE," +
                    "[" + Columns.FNAME + "] TEXT," +
                    "[" + Columns.LNAME + "] TEXT," +
                    "[" + Columns.MNAME + "] TEXT," +
                    "[" + Columns.EMAIL + "] TEXT," +
                    "[" + Columns.PHONE + "] TEXT NOT NULL," +
                    "[" + Columns.CODE + "] CHAR(8)," +
                    "[" + Columns.PICTURE + "] BLOB," +
                    "[" + Columns.TOKEN + "] TEXT" +
                ");";
        db.execSQL(createQuery);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Step versions with no case, such as 3 or 22, fall out of the switch and change nothing.
        switch (newVersion) {
            case 0:
            case 1:
                Log.i(TAG, "Database version 1 or less is not updatable.");
                break;
            case 2:
                Log.i(TAG, "Database version 2 or less is not updatable.");
                break;
            // Upgrades from below 21 pass through one or both of these steps and clear the table;
            // from 21 on, the stored user is kept.
            case 20:
            case 21:
                // Upgrading from 19 to 23 runs steps 20 to 23: steps 20 and 21 each drop and
                // recreate the table, and the break keeps either step from doing more.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                db.execSQL(("CREATE TABLE [" + TABLE_NAME + "] (" +
                        "[" + Columns.ID + "] INTEGER NOT NULL PRIMARY KEY UNIQUE," +
                        "[" + Columns.FNAME + "] TEXT," +
                        "[" + Columns.LNAME + "] TEXT," +
                        "[" + Columns.MNAME + "] TEXT," +
                        "[" + Columns.EMAIL + "] TEXT," +
                        "[" + Columns.PHONE + "] TEXT NOT NULL," +
                        "[" + Columns.CODE + "] CHAR(8)," +
                        "[" + Columns.PICTURE + "] BLOB," +
                        "[" + Columns.TOKEN + "] TEXT" +
                        ");"));
                break;
        }
    }

    /**
     * The provider notifies this URI after inserts into the user table.
     */
    @Override
    public Uri getBaseUri() {
        return CONTENT_URI;
    }

    public static String getTableName() {
        return TABLE_NAME;
    }
}
