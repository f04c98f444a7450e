package org.ta.easy.instances;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * The profile fields a service requires before it takes orders, named like the user table
 * columns (fname, lname, mname, email).
 */
public class Requirements implements Parcelable {

    private final List<String> _fields = new ArrayList<>();

    /**
     * Reads an object of flags such as {"fname": true, "email": false}; each field set to true
     * is required.
     */
    public Requirements(JSONObject fields) {
        Iterator<String> keys = fields.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optBoolean is false for a missing key, and also for any value that is neither a
            // boolean nor the text "true".
            if (fields.optBoolean(key, false)) _fields.add(key);
        }
    }

    private Requirements(Parcel in) {
        // readStringList fills the existing final list, which is still empty here.
        in.readStringList(_fields);
    }

    /**
     * Whether the service requires the field of this user table column.
     */
    public boolean isRequired(String column) {
        // Exact, case-sensitive match on the column name.
        return _fields.contains(column);
    }

    public static final Creator<Requirements> CREATOR = new Creator<Requirements>() {
        @Override
        public Requirements createFromParcel(Parcel in) {
            return new Requirements(in);
        }

        @Override
        public Requirements[] newArray(int size) {
            return new Requirements[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(_fields);
    }
}
