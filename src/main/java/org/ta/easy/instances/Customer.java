package org.ta.easy.instances;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The signed-in rider. Phone and code go with every server request; they are the rider's only
 * credentials. The shared instance is filled through changeClient from the local database.
 */
public class Customer implements Parcelable {

    /**
     * Shared instance returned by getInstance. It stays empty until changeClient fills it in.
     */
    private static final Customer ourInstance = new Customer();

    /**
     * Fields start as "" rather than null, so isCustomerKnown and getName need no null checks.
     */
    private String _phone = "";
    private String _code = "";
    /**
     * Only the cursor and the parcel carry the token; the JSON constructor leaves it "".
     */
    private String _token = "";
    private String _fname = "";
    private String _lname = "";
    private String _mname = "";
    private String _email = "";
    /**
     * Not stored in the user table; it comes with the server's reply.
     */
    private String _inviteCode = "";

    public Customer() {
    }

    /**
     * Columns are read by the positions of UserTable.getProjection(): phone, code, token, fname,
     * lname, mname, email. NULL columns read back as "".
     */
    public Customer(Cursor cursor) {
        // Positions must match the projection order; reordering the projection silently swaps
        // fields here.
        _phone = notNull(cursor.getString(0));
        _code = notNull(cursor.getString(1));
        _token = notNull(cursor.getString(2));
        _fname = notNull(cursor.getString(3));
        _lname = notNull(cursor.getString(4));
        _mname = notNull(cursor.getString(5));
        _email = notNull(cursor.getString(6));
    }

    /**
     * Reads the rider block of a server reply: "phone", "code", "fname", "lname", "mname",
     * "email" and "invite_code". Missing keys give "".
     */
    public Customer(JSONObject customer) {
        // No token is read here, so changeClient with a customer built from JSON clears the shared
        // token to "".
        _phone = customer.optString("phone", "");
        _code = customer.optString("code", "");
        _fname = customer.optString("fname", "");
        _lname = customer.optString("lname", "");
        _mname = customer.optString("mname", "");
        _email = customer.optString("email", "");
        _inviteCode = customer.optString("invite_code", "");
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    private Customer(Parcel parcel) {
        // Any field added must be read here and written in writeToParcel at the same position, or
        // every later field shifts.
        _phone = readString(parcel);
        _code = readString(parcel);
        _token = readString(parcel);
        _fname = readString(parcel);
        _lname = readString(parcel);
        _mname = readString(parcel);
        _email = readString(parcel);
        _inviteCode = readString(parcel);
    }

    public static Customer getInstance() {
        return ourInstance;
    }

    /**
     * Copies every field of client onto this instance, usually the shared one.
     */
    public void changeClient(Customer client) {
        // Empty fields overwrite too. A customer from the cursor has no invite code and one from
        // JSON has no token, so copying either clears that field.
        this._phone = client._phone;
        this._code = client._code;
        this._token = client._token;
        this._fname = client._fname;
        this._lname = client._lname;
        this._mname = client._mname;
        this._email = client._email;
        this._inviteCode = client._inviteCode;
    }

    /**
     * A rider is known once both the phone and the code are set.
     */
    public boolean isCustomerKnown() {
        // A phone with an empty code still counts as unknown.
        return !_phone.isEmpty() && !_code.isEmpty();
    }

    public String getPhone() {
        return _phone;
    }

    public String getCode() {
        return _code;
    }

    /**
     * First and last name, for example "Ivan Petrenko", or "" when neither is set.
     */
    public String getName() {
        // The middle name is left out; with only a last name the leading space is trimmed away.
        return String.format("%s %s", _fname, _lname).trim();
    }

    public String getInviteCode() {
        return _inviteCode;
    }

    public String getFname() {
        return _fname;
    }

    public String getLname() {
        return _lname;
    }

    public String getMname() {
        return _mname;
    }

    public String getEmail() {
        return _email;
    }

    private static String notNull(String value) {
        return value == null ? "" : value;
    }

    public static final Creator<Customer> CREATOR = new Creator<Customer>() {
        @Override
        public Customer createFromParcel(Parcel in) {
            return new Customer(in);
        }

        @Override
        public Customer[] newArray(int size) {
            return new Customer[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeString(dest, _phone);
        writeString(dest, _code);
        writeString(dest, _token);
        writeString(dest, _fname);
        writeString(dest, _lname);
        writeString(dest, _mname);
        writeString(dest, _email);
        writeString(dest, _inviteCode);
    }

    private String readString(Parcel parcel) {
        // writeByteArray stores its own length too, and readByteArray needs the array to be
        // exactly that size; the int written first is what sizes it.
        byte[] b = new byte[parcel.readInt()];
        parcel.readByteArray(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    /**
     * Nulls are written as "", so they read back as "".
     */
    private void writeString(Parcel parcel, String str) {
        if (str != null) {
            // The prefix counts UTF-8 bytes, not chars: "é" takes two bytes.
            byte[] b = str.getBytes(StandardCharsets.UTF_8);
            parcel.writeInt(b.length);
            parcel.writeByteArray(b);
        }
        else {
            parcel.writeInt(0);
            parcel.writeByteArray(new byte[0]);
        }
    }
}
