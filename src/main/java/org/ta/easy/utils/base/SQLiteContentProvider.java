/*
 * Exposes five SQLite tables through a content provider. A static map from table name to table
 * object and a URI matcher registered with the same names let each request resolve its URI to the
 * object that runs the SQL against the shared database. Each request method resolves the table and
 * rejects unknown ones, and writes also reject objects that are not plain tables. It then swaps in
 * an id selection when the path ends in a numeric segment, delegates, and notifies observers. The
 * nested helper creates and upgrades the database by walking the same map inside one transaction.
 */
package org.ta.easy.utils.base;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SQLiteContentProvider extends ContentProvider {
    /**
     * Raising this makes each table's onUpgrade run once for every new step number; a table with
     * no case for that number stays unchanged.
     */
    private static final int DATABASE_VERSION = 23;
    private static final String DATABASE_NAME = "taxiadmin.db";

    public static final String AUTHORITY = "taxi.tornado.provider";

    /**
     * Codes returned by the matcher; each maps back to one table name in getTableName and one MIME
     * type in getType.
     */
    private static final int SERVICES = 101;
    private static final int USER = 102;
    private static final int MESSAGES = 103;
    private static final int SETTINGS = 104;
    private static final int COMPANIES = 105;
    private static final int AUTH = 100;

    static final String GLOB_TABLES_ROWID = "rowid";
    static final String GLOB_TABLES_ID = "_id";

    private static final String TAG = "SQLiteContentProvider";

    /**
     * Keyed by the strings each table class returns from getTableName, the same ones
     * getTableName(Uri) returns, so a lookup after a successful match finds its table object.
     */
    private static final Map<String, SQLiteTableProvider> SCHEMA = new ConcurrentHashMap<>();

    private static final UriMatcher uriMatcher;
    /**
     * Static and assigned in onCreate, so every request reaches the database through the helper
     * built by the latest provider instance.
     */
    private static SQLiteOpenHelper mHelper;

    private Context mContext;

    /**
     * All five use the vnd.android.cursor.dir prefix, declaring a set of rows even for a URI that
     * carries an id.
     */
    public static final String SERVICES_MIME_TYPE = String.format("vnd.android.cursor.dir/vnd.%s.services", AUTHORITY);
    public static final String USERS_MIME_TYPE = String.format("vnd.android.cursor.dir/vnd.%s.user", AUTHORITY);
    public static final String MESSAGES_MIME_TYPE = String.format("vnd.android.cursor.dir/vnd.%s.msg", AUTHORITY);
    public static final String SETTINGS_MIME_TYPE = String.format("vnd.android.cursor.dir/vnd.%s.prefs", AUTHORITY);
    public static final String COMPANY_MIME_TYPE = String.format("vnd.android.cursor.dir/vnd.%s.company", AUTHORITY);

    static {
        SCHEMA.put(ServicesTable.getTableName(), new ServicesTable());
        SCHEMA.put(UserTable.getTableName(), new UserTable());
        SCHEMA.put(MessagesTable.getTableName(), new MessagesTable());
        SCHEMA.put(SettingsTable.getTableName(), new SettingsTable());
        SCHEMA.put(CompanyTable.getTableName(), new CompanyTable());

        // Any URI not added below yields NO_MATCH; the paths registered here are single segments
        // naming a table.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, ServicesTable.getTableName(), SERVICES);
        uriMatcher.addURI(AUTHORITY, UserTable.getTableName(), USER);
        uriMatcher.addURI(AUTHORITY, MessagesTable.getTableName(), MESSAGES);
        uriMatcher.addURI(AUTHORITY, SettingsTable.getTableName(), SETTINGS);
        uriMatcher.addURI(AUTHORITY, CompanyTable.getTableName(), COMPANIES);
    }

    /**
     * An unregistered URI throws SQLiteException, which is unchecked, so each request method fails
     * on it before touching the database.
     */
    private static String getTableName(Uri uri) {
        int match = uriMatcher.match(uri);
        switch (match) {
            case SERVICES:
                return ServicesTable.getTableName();
            case USER:
                return UserTable.getTableName();
            case MESSAGES:
                return MessagesTable.getTableName();
            case SETTINGS:
                return SettingsTable.getTableName();
            case COMPANIES:
                return CompanyTable.getTableName();
            default:
                throw new SQLiteException("Unknown URI " + uri + " with match " + match);
        }
    }

    /**
     * True for a path such as messages/42: exactly two segments, the second made only of digits.
     */
    private static boolean hasID(Uri uri) {
        return uri.getPathSegments() != null
                && uri.getPathSegments().size() == 2
                && TextUtils.isDigitsOnly(uri.getPathSegments().get(1));
    }

    @Override
    public String getType(Uri uri) {
        // Unlike getTableName, an unknown URI here raises IllegalStateException.
        int match = uriMatcher.match(uri);
        switch (match) {
            case SERVICES:
                return SERVICES_MIME_TYPE;
            case USER:
                return USERS_MIME_TYPE;
            case MESSAGES:
                return MESSAGES_MIME_TYPE;
            case SETTINGS:
                return SETTINGS_MIME_TYPE;
            case COMPANIES:
                return COMPANY_MIME_TYPE;
            default:
                throw new IllegalStateException("Unknown URI " + uri + " with match " + match);
        }
    }

    /**
     * Constructing the helper does not open the file; the database is created or upgraded on the
     * first getReadableDatabase or getWritableDatabase call from a request. A failure is rethrown
     * as SQLiteException carrying only the message.
     */
    @Override
    public boolean onCreate() {
        try {
            mContext = getContext();
            mHelper = new SQLiteOpenHelperImpl(getContext());
            return true;
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final String table = getTableName(uri);
        final SQLiteTableProvider tableProvider = SCHEMA.get(table);

        if (tableProvider == null) {
            throw new SQLiteException("No such table " + table);
        }

        // An id in the path discards the caller's selection and arguments entirely, matching _id
        // against that segment instead.
        if (hasID(uri)) {
            selection = GLOB_TABLES_ID + "=?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }

        final SQLiteDatabase database = mHelper.getReadableDatabase();
        final Cursor cursor = tableProvider.query(database, projection, selection, selectionArgs, sortOrder);
        // Lets the cursor hear notifyChange on the request URI; inserts notify the table's base
        // URI, which equals a table-level request URI.
        cursor.setNotificationUri(mContext.getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        final String table = getTableName(uri);
        final SQLiteTableProvider tableProvider = SCHEMA.get(table);
        int size = 0;

        if (tableProvider == null) {
            throw new SQLiteException("No such table " + table);
        } else if (!tableProvider.isTable()) {
            throw new SQLiteException("The action 'bulkInsert' is unacceptable on " + table);
        }

        try {
            final SQLiteDatabase db = mHelper.getWritableDatabase();
            size = tableProvider.bulkInsert(db, values);

            // Observers hear of the change only when at least one row went in.
            if (size > 0) {
                mContext.getContentResolver().notifyChange(tableProvider.getBaseUri(), null);
            }
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage());
        }

        return size;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final String table = getTableName(uri);
        final SQLiteTableProvider tableProvider = SCHEMA.get(table);
        if (tableProvider == null) {
            throw new SQLiteException("No such table " + table);
        } else if (!tableProvider.isTable()) {
            throw new SQLiteException("The action 'insert' is unacceptable on " + table);
        }

        try {
            final SQLiteDatabase db = mHelper.getWritableDatabase();
            tableProvider.insert(db, values);
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage());
        } finally {
            // The insert result is ignored, and this notification fires whether the insert
            // succeeded, failed with a logged exception or threw an unchecked one.
            mContext.getContentResolver().notifyChange(tableProvider.getBaseUri(), null);
        }

        // Returns the request URI unchanged, not a URI naming the new row.
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final String table = getTableName(uri);
        final SQLiteTableProvider tableProvider = SCHEMA.get(table);
        int rows = 0;

        if (tableProvider == null) {
            throw new SQLiteException("No such table " + table);
        } else if (!tableProvider.isTable()) {
            throw new SQLiteException("The action 'delete' is unacceptable on " + table);
        } else if (hasID(uri)) {
            selection = GLOB_TABLES_ID + "=?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }

        final SQLiteDatabase db = mHelper.getWritableDatabase();
        rows = tableProvider.delete(db, selection, selectionArgs);

        // Delete and update notify the request URI rather than the base URI, and only when a row
        // changed.
        if (rows > 0) {
            mContext.getContentResolver().notifyChange(uri, null);
        }

        return rows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final String table = getTableName(uri);
        final SQLiteTableProvider tableProvider = SCHEMA.get(table);
        int rows = 0;

        if (tableProvider == null) {
            throw new SQLiteException("No such table " + table);
        } else if (!tableProvider.isTable()) {
            throw new SQLiteException("The action 'update' is unacceptable on " + table);
        } else if (hasID(uri)) {
            selection = GLOB_TABLES_ID + "=?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }


        final SQLiteDatabase db = mHelper.getWritableDatabase();
        rows = tableProvider.update(db, values, selection, selectionArgs);
        if (rows > 0) {
            mContext.getContentResolver().notifyChange(uri, null);
        }

        return rows;
    }

    /**
     * These explicit transactions nest inside the one SQLiteOpenHelper already opens around
     * onCreate and onUpgrade, so a failure in any table rolls back the whole create or upgrade.
     */
    private static final class SQLiteOpenHelperImpl extends SQLiteOpenHelper {
        SQLiteOpenHelperImpl(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // If any table's onCreate throws, setTransactionSuccessful is skipped and
            // endTransaction rolls back every table created before it.
            db.beginTransaction();
            try {
                doTableCreate(ServicesTable.getTableName(), db);
                doTableCreate(UserTable.getTableName(), db);
                doTableCreate(MessagesTable.getTableName(), db);
                doTableCreate(SettingsTable.getTableName(), db);
                doTableCreate(CompanyTable.getTableName(), db);

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("TEST", "onUpgrade: ver:" + oldVersion + " to: " + newVersion);
            // Each table runs all its steps before the next table starts, in this fixed order; an
            // exception at any step discards every table's changes.
            db.beginTransaction();
            try {
                doTableUpgrade(ServicesTable.getTableName(), db, oldVersion, newVersion);
                doTableUpgrade(UserTable.getTableName(), db, oldVersion, newVersion);
                doTableUpgrade(MessagesTable.getTableName(), db, oldVersion, newVersion);
                doTableUpgrade(SettingsTable.getTableName(), db, oldVersion, newVersion);
                doTableUpgrade(CompanyTable.getTableName(), db, oldVersion, newVersion);

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        /**
         * A table name missing from the map is skipped without an error.
         */
        private void doTableCreate(String table, SQLiteDatabase db) {
            if (SCHEMA.containsKey(table)) {
                final SQLiteTableProvider tableProvider = SCHEMA.get(table);
                if (null != tableProvider) {
                    tableProvider.onCreate(db);
                }
            }
        }

        private void doTableUpgrade(String table, SQLiteDatabase db, int oldVersion, int newVersion) {
            if (SCHEMA.containsKey(table)) {
                final SQLiteTableProvider tableProvider = SCHEMA.get(table);
                if (null != tableProvider) {
                    // Runs every step after oldVersion through newVersion inclusive. From 21 to
                    // 23 the table sees 22 and 23; the version already installed is not run again.
                    for (int version = oldVersion + 1; version <= newVersion; version++) {
                        tableProvider.onUpgrade(db, oldVersion, version);
                    }
                }
            }
        }
    }
}
