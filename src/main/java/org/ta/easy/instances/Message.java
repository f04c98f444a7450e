/*
 * Built from one row of the local messages table, then carried between Android components as a
 * Parcelable. writeToParcel and the private Parcel constructor must keep the same field order,
 * because a Parcel stores no field names. Strings pass through length-prefixed UTF-8 helpers. Only
 * title, text and time have getters.
 */
package org.ta.easy.instances;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;

/**
 * A message the service sent to the rider, as stored in the local messages table.
 */
public class Message implements Parcelable {

    private int _srvId;
    private String _title;
    private String _message;
    /**
     * Receive time as the table stores it.
     */
    private long _time;
    private int _type;
    private int _orderId;
    private String _imageLink;

    /**
     * Columns are read by the positions of MessagesTable.getProjection(): srv_id, title, message,
     * time, type, ord, ilink. NULL text columns read back as "".
     */
    public Message(Cursor cursor) {
        _srvId = cursor.getInt(0);
        _title = notNull(cursor.getString(1));
        _message = notNull(cursor.getString(2));
        // Kept as a raw long, with no unit or time-zone conversion here.
        _time = cursor.getLong(3);
        _type = cursor.getInt(4);
        _orderId = cursor.getInt(5);
        _imageLink = notNull(cursor.getString(6));
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    private Message(Parcel parcel) {
        // Numbers are read bare while each string goes through readString, step for step with
        // writeToParcel. For example, a title "Hi" takes an int 2 followed by a byte array of its
        // two UTF-8 bytes.
        _srvId = parcel.readInt();
        _title = readString(parcel);
        _message = readString(parcel);
        _time = parcel.readLong();
        _type = parcel.readInt();
        _orderId = parcel.readInt();
        _imageLink = readString(parcel);
    }

    public String getTitle() {
        return _title;
    }

    public String getMessage() {
        return _message;
    }

    public long getTime() {
        return _time;
    }

    @Override
    public String toString() {
        // Includes srvId, type, orderId and imageLink, which have no getters.
        return "Message{"
                + "srvId=" + _srvId
                + ", title='" + _title + '\''
                + ", message='" + _message + '\''
                + ", time=" + _time
                + ", type=" + _type
                + ", orderId=" + _orderId
                + ", imageLink='" + _imageLink + '\''
                + '}';
    }

    private static String notNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * Android rebuilds a Message through the private Parcel constructor; newArray only allocates
     * an array of nulls.
     */
    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_srvId);
        writeString(dest, _title);
        writeString(dest, _message);
        dest.writeLong(_time);
        dest.writeInt(_type);
        dest.writeInt(_orderId);
        writeString(dest, _imageLink);
    }

    /**
     * The int written before the bytes sizes the buffer, which readByteArray then fills. The bytes
     * are decoded as UTF-8, the same charset writeString encodes with.
     */
    private String readString(Parcel parcel) {
        byte[] b = new byte[parcel.readInt()];
        parcel.readByteArray(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    /**
     * Nulls are written as "", so they read back as "".
     */
    private void writeString(Parcel parcel, String str) {
        if (str != null) {
            // The length counts UTF-8 bytes, not characters: "é" gives 2.
            byte[] b = str.getBytes(StandardCharsets.UTF_8);
            parcel.writeInt(b.length);
            parcel.writeByteArray(b);
        }
        else {
            // The layout matches an empty string's, so readString needs no null case.
            parcel.writeInt(0);
            parcel.writeByteArray(new byte[0]);
        }
    }
}
