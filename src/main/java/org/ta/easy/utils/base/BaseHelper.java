package org.ta.easy.utils.base;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Message;
import org.ta.easy.instances.TaxiService;

/**
 * Reads and writes the local tables through the ContentResolver and the tables' CONTENT_URIs,
 * so every access goes through SQLiteContentProvider. The readers never return null: a missing
 * row gives an empty object and an empty table an empty list.
 */
public class BaseHelper {

    private final ContentResolver mResolver;

    public BaseHelper(Context context) {
        mResolver = context.getContentResolver();
    }

    /**
     * Stores one company of the list (srv_id and its JSON). A company already cached under the
     * same srv_id is replaced.
     */
    public void addCompany(ContentValues values) {
        mResolver.insert(CompanyTable.CONTENT_URI, values);
    }

    /**
     * Every cached company, in srv_id order. Returned as an ArrayList, since Loader hands the list
     * on as a Parcelable ArrayList extra. A row whose JSON no longer parses is skipped.
     */
    public List<TaxiService> getCompanies() {
        ArrayList<TaxiService> result = new ArrayList<>();
        // Sorted by srv_id, so the list comes back in the same order on every read.
        Cursor cursor = mResolver.query(CompanyTable.CONTENT_URI, CompanyTable.getProjection(),
                null, null, CompanyTable.Columns.ID);
        // ContentResolver.query returns null when the provider cannot be reached; an empty list is
        // returned then.
        if (cursor == null)
            return result;
        try {
            while (cursor.moveToNext()) {
                // Caught per row, so one row with bad JSON does not drop the rest of the list.
                try {
                    result.add(new TaxiService(cursor));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            // Closed in finally, so the cursor is released even when a row throws an unchecked
            // exception.
            cursor.close();
        }
        return result;
    }

    /**
     * The cached company with this srv_id, or an empty TaxiService (id 0) when none is stored.
     */
    public TaxiService getCompanies(int serviceId) {
        Cursor cursor = mResolver.query(CompanyTable.CONTENT_URI, CompanyTable.getProjection(),
                CompanyTable.Columns.ID + "=?", new String[]{String.valueOf(serviceId)}, null);
        if (cursor == null)
            return new TaxiService();
        try {
            // Only the first matching row is read.
            if (cursor.moveToFirst())
                return new TaxiService(cursor);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        // Reached when no row matches or the row's JSON fails to parse. Both cases give the empty
        // company with id 0.
        return new TaxiService();
    }

    /**
     * The user stored for this company, read in UserTable's projection order, or an empty
     * Customer (not known) when there is none.
     */
    public Customer getCustomer(int serviceId) {
        Cursor cursor = mResolver.query(UserTable.CONTENT_URI, UserTable.getProjection(),
                UserTable.Columns.ID + "=?", new String[]{String.valueOf(serviceId)}, null);
        if (cursor == null)
            return new Customer();
        try {
            // Customer(cursor) reads columns by position, so UserTable.getProjection must keep its
            // order.
            if (cursor.moveToFirst())
                return new Customer(cursor);
        } finally {
            cursor.close();
        }
        return new Customer();
    }

    /**
     * Stores the signed-in user (srv_id and the user columns: phone, code, fname, lname, mname,
     * email). The company's earlier row is replaced as a whole, so columns left out are cleared.
     */
    public void addUser(ContentValues values) {
        mResolver.insert(UserTable.CONTENT_URI, values);
    }

    /**
     * Carries a user kept in the "settingService" preferences (keys named like the user columns:
     * phone, code, token, fname, lname, mname, email) over into the user table, under the company
     * in "id", and returns that user. With no phone stored there is nothing to carry over and an
     * empty Customer comes back.
     */
    public Customer addExistUser(SharedPreferences preferences) {
        String phone = preferences.getString(UserTable.Columns.PHONE, null);
        // An empty phone counts as no user, so nothing is written.
        if (phone == null || phone.isEmpty())
            return new Customer();

        // 0 when no company id is stored; the user row is then kept under srv_id 0.
        int serviceId = preferences.getInt("id", 0);
        ContentValues values = new ContentValues();
        values.put(UserTable.Columns.ID, serviceId);
        values.put(UserTable.Columns.PHONE, phone);
        // Keys missing from the preferences are stored as null, so those columns are cleared just
        // as addUser would clear them.
        values.put(UserTable.Columns.CODE, preferences.getString(UserTable.Columns.CODE, null));
        values.put(UserTable.Columns.TOKEN, preferences.getString(UserTable.Columns.TOKEN, null));
        values.put(UserTable.Columns.FNAME, preferences.getString(UserTable.Columns.FNAME, null));
        values.put(UserTable.Columns.LNAME, preferences.getString(UserTable.Columns.LNAME, null));
        values.put(UserTable.Columns.MNAME, preferences.getString(UserTable.Columns.MNAME, null));
        values.put(UserTable.Columns.EMAIL, preferences.getString(UserTable.Columns.EMAIL, null));
        mResolver.insert(UserTable.CONTENT_URI, values);

        // Read back from the table, so the returned Customer is what was actually stored.
        return getCustomer(serviceId);
    }

    /**
     * Every stored message, newest first, read in MessagesTable's projection order. The argument
     * is not used to filter: the drawer (-1) and the Messages screen (0) both get the full list,
     * so the menu item shows exactly when the screen has something to list.
     */
    public List<Message> getMessages(int arg) {
        List<Message> result = new ArrayList<>();
        // Sorted by TIME descending, so index 0 is the latest message.
        Cursor cursor = mResolver.query(MessagesTable.CONTENT_URI, MessagesTable.getProjection(),
                null, null, MessagesTable.Columns.TIME + " DESC");
        if (cursor == null)
            return result;
        try {
            // Message(cursor) reads by position in MessagesTable's projection.
            while (cursor.moveToNext())
                result.add(new Message(cursor));
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Stores one settings row ("val" key, "title" JSON). A row with the same val is replaced.
     */
    public void addSettings(ContentValues values) {
        mResolver.insert(SettingsTable.CONTENT_URI, values);
    }

    /**
     * The JSON text stored under this val by addSettings, or null when there is none.
     */
    public String getSettings(String val) {
        Cursor cursor = mResolver.query(SettingsTable.CONTENT_URI, SettingsTable.getProjection(),
                SettingsTable.Columns.TYPE + "=?", new String[]{val}, null);
        if (cursor == null)
            return null;
        try {
            // getString(0) relies on the JSON column coming first in SettingsTable's projection.
            // Only the first matching row is read.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
