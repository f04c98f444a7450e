package org.ta.easy.instances;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;

/**
 * The "user_info" text of a service-list entry: which profile fields the service asks for. It is
 * kept as the server sends it and saved in the "settingService" preferences as "info_user".
 */
public class FormStatus implements Parcelable {

    /**
     * May be null from the constructor, but it comes back as "" after a parcel round trip, so null
     * and "" cannot be told apart afterwards.
     */
    private String _str;

    public FormStatus(String userInfo) {
        // Kept as the raw server text; nothing is parsed here.
        _str = userInfo;
    }

    /**
     * A null written by writeString comes back as "".
     */
    protected FormStatus(Parcel in) {
        _str = readString(in);
    }

    public String getStr() {
        return _str;
    }

    @Override
    public String toString() {
        return "FormStatus{" + "str='" + _str + '\'' + '}';
    }

    public static final Parcelable.Creator<FormStatus> CREATOR = new Parcelable.Creator<FormStatus>() {
        @Override
        public FormStatus createFromParcel(Parcel source) {
            return new FormStatus(source);
        }

        @Override
        public FormStatus[] newArray(int size) {
            return new FormStatus[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null _str is written as an empty string.
        writeString(dest, _str);
    }

    private String readString(Parcel parcel) {
        // writeByteArray stores its own length as well, and readByteArray needs an array of
        // exactly that size; the leading int sizes it.
        byte[] b = new byte[parcel.readInt()];
        parcel.readByteArray(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    /**
     * The length prefix counts UTF-8 bytes, so a null and an empty string both write 0.
     */
    private void writeString(Parcel parcel, String str) {
        if (str != null) {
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
