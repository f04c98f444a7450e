/*
 * Defines the schema of the messages table for the shared content provider: its column names, a
 * default projection, the statement that creates it on a fresh database, and the rebuilds applied
 * during an upgrade. The provider keeps one instance in its table map and calls onCreate inside
 * its create transaction. It calls onUpgrade once per step version, so a case here runs only when
 * its number lies between the installed version and the provider's target. Every rebuild drops the
 * table, so stored messages are lost whenever an upgrade reaches a rebuilding step.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class MessagesTable extends SQLiteTableProvider {

    private static final String TAG = "MessageTable";
    private static final String TRIGGER = "prevent_duplicate_keys";
    protected static final String TABLE_NAME = "messages";
    public static final String AUTHORITY = "taxi.tornado.provider";
    /**
     * Built from AUTHORITY and "messages", the same authority and path the provider registers for
     * this table, so observers of this URI are the ones notified through getBaseUri.
     */
    public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));

    /**
     * ROWID names SQLite's implicit rowid. It stays a separate column here because the primary key
     * spans two columns and so is not a rowid alias.
     */
    public interface Columns {
        String ROWID = "rowid";
        String ID = "srv_id";
        String MESSAGE = "message";
        String TITLE = "title";
        String TIME = "time";
        String TYPE = "type";
        String ORDER_ID = "ord";
        String IMG_LNK = "ilink";
        /**
         * Used only in the step-5 schema, which falls through to the step-11 rebuild without it,
         * so no schema this class leaves behind contains this column.
         */
        @Deprecated String SERVICE = "taxi";
    }

    /**
     * Package-private: the provider builds the single instance it keeps in its table map.
     */
    MessagesTable() {
        super(TABLE_NAME, true);
    }

    /**
     * Returns a new array on each call with every stored column except rowid. A cursor built from
     * it returns columns in this order, so srv_id is index 0 and ilink is index 6.
     */
    public static String[] getProjection() {
        return new String[]{
                Columns.ID,
                Columns.TITLE,
                Columns.MESSAGE,
                Columns.TIME,
                Columns.TYPE,
                Columns.ORDER_ID,
                Columns.IMG_LNK,
        };
    }

    /**
     * IF NOT EXISTS leaves an existing table and its rows alone on a repeated call. The key on
     * message and time, compared byte for byte, makes a second row with identical text and
     * timestamp a constraint conflict, while srv_id and ord fall back to 0 when omitted.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        final String createQuery =
                "CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] (" +
                    "[" + Columns.ID + "]  INTEGER NOT NULL DEFAULT (0)," +
                    "[" + Columns.TITLE + "] TEXT," +
                    "[" + Columns.MESSAGE + "] TEXT," +
                    "[" + Columns.TIME + "] INTEGER NOT NULL," +
                    "[" + Columns.TYPE + "] INTEGER(1), " +
                    "[" + Columns.IMG_LNK + "] TEXT," +
                    "[" + Columns.ORDER_ID + "] INTEGER NOT NULL DEFAULT (0), " +
                    "PRIMARY KEY ([" + Columns.MESSAGE + "] COLLATE BINARY , [" + Columns.TIME + "] COLLATE BINARY)" +
                ");";
        db.execSQL(createQuery);
    }

    /**
     * The helper calls this once for each version after oldVersion up to the target, passing that
     * version as newVersion. Each case therefore rebuilds the table for that step, and every
     * rebuild drops the table and its rows.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cases fall through so that each version also applies the later schema steps
        switch (newVersion) {
            // Steps 0 and 1 only log and leave the table as it is.
            case 0:
            case 1:
                Log.i(TAG, "Database version 1 or less is not updatable.");
                break;
            // Step 2 builds the autoincrement schema, then falls into step 4, which drops it
            // again, so the table ends with the ilink column from step 4.
            case 2:
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                db.execSQL(("CREATE TABLE [" + TABLE_NAME + "] (" +
                            "[" + Columns.ID + "]  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                            "[" + Columns.TITLE + "] TEXT," +
                            "[" + Columns.MESSAGE + "] TEXT," +
                            "[" + Columns.TIME + "] INTEGER NOT NULL," +
                            "[" + Columns.TYPE + "] INTEGER(1)," +
                            "[" + Columns.ORDER_ID + "] INTEGER NOT NULL" +
                        ");"));
            case 4:
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                db.execSQL(("CREATE TABLE [" + TABLE_NAME + "] (" +
                            "[" + Columns.ID + "]  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                            "[" + Columns.TITLE + "] TEXT," +
                            "[" + Columns.MESSAGE + "] TEXT," +
                            "[" + Columns.TIME + "] INTEGER NOT NULL," +
                            "[" + Columns.TYPE + "] INTEGER(1)," +
                            "[" + Columns.IMG_LNK + "] TEXT," +
                            "[" + Columns.ORDER_ID + "] INTEGER NOT NULL" +
                        ");"));
                break;
            // Step 5 falls through every later case down to the break after 23, so the table is
            // built five times and ends in the shape onCreate produces.
            case 5:
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                db.execSQL(("CREATE TABLE [" + TABLE_NAME + "] (" +
                            "[" + Columns.ID + "]  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                            "[" + Columns.TITLE + "] TEXT," +
                            "[" + Columns.MESSAGE + "] TEXT," +
                            "[" + Columns.TIME + "] INTEGER NOT NULL," +
                            "[" + Columns.TYPE + "] INTEGER(1)," +
                            "[" + Columns.IMG_LNK + "] TEXT," +
                            "[" + Columns.SERVICE + "] INTEGER NOT NULL," +
                            "[" + Columns.ORDER_ID + "] INTEGER NOT NULL" +
                        ");"));
            case 11:
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                db.execSQL(("CREATE TABLE [" + TABLE_NAME + "] (" +
                            "[" + Columns.ID + "]  INTEGER PRIMARY KEY NOT NULL UNIQUE," +
                            "[" + Columns.TITLE + "] TEXT," +
                            "[" + Columns.MESSAGE + "] TEXT," +
                            "[" + Columns.TIME + "] INTEGER NOT NULL," +
                            "[" + Columns.TYPE + "] INTEGER(1)," +
                            "[" + Columns.IMG_LNK + "] TEXT," +
                            "[" + Columns.ORDER_ID + "] INTEGER NOT NULL" +
                        ");"));
            case 15:
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                db.execSQL(("CREATE TABLE [" + TABLE_NAME + "] (" +
                            "[" + Columns.ID + "]  INTEGER NOT NULL," +
                            "[" + Columns.TITLE + "] TEXT," +
                            "[" + Columns.MESSAGE + "] TEXT," +
                            "[" + Columns.TIME + "] INTEGER NOT NULL," +
                            "[" + Columns.TYPE + "] INTEGER(1)," +
                            "[" + Columns.IMG_LNK + "] TEXT," +
                            "[" + Columns.ORDER_ID + "] INTEGER NOT NULL" +
                        ");"));
            // Upgrading from 20 to 23 runs steps 21, 22 and 23. Step 21 rebuilds here and again in
            // the next block, then steps 22 and 23 each rebuild once more, ending in the same
            // final shape.
            case 16:
            case 21:
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                db.execSQL(("CREATE TABLE [" + TABLE_NAME + "] (" +
                            "[" + Columns.ID + "] INTEGER NOT NULL," +
                            "[" + Columns.TITLE + "] TEXT," +
                            "[" + Columns.MESSAGE + "] TEXT," +
                            "[" + Columns.TIME + "] INTEGER NOT NULL," +
                            "[" + Columns.TYPE + "] INTEGER(1)," +
                            "[" + Columns.IMG_LNK + "] TEXT," +
                            "[" + Columns.ORDER_ID + "] INTEGER NOT NULL, " +
                            "PRIMARY KEY ([" + Columns.MESSAGE + "] COLLATE BINARY , [" + Columns.TIME + "] COLLATE BINARY)" +
                        ");"));
            // Matches the onCreate schema column for column, so upgraded and fresh databases
            // agree. Step versions with no case, such as 3 or 17, reach default and change
            // nothing.
            case 22:
            case 23:
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                db.execSQL("CREATE TABLE " +
                        "[" + TABLE_NAME + "] (" +
                        "[" + Columns.ID + "] INTEGER NOT NULL DEFAULT (0)," +
                        "[" + Columns.TITLE + "] TEXT," +
                        "[" + Columns.MESSAGE + "] TEXT," +
                        "[" + Columns.TIME + "] INTEGER NOT NULL," +
                        "[" + Columns.TYPE + "] INTEGER(1)," +
                        "[" + Columns.IMG_LNK + "] TEXT," +
                        "[" + Columns.ORDER_ID + "] INTEGER NOT NULL DEFAULT (0), " +
                        "PRIMARY KEY ([" + Columns.MESSAGE + "] COLLATE BINARY , [" + Columns.TIME + "] COLLATE BINARY)" +
                        ");"
                );

                break;
            default:
        }
    }

    /**
     * The provider passes this to notifyChange after insert and bulkInsert on this table.
     */
    @Override
    public Uri getBaseUri() {
        return CONTENT_URI;
    }

    /**
     * Serves as both the key in the provider's table map and the path its URI matcher registers,
     * so requests reach this class only while the two agree.
     */
    public static String getTableName() {
        return TABLE_NAME;
    }
}
