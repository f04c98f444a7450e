package org.ta.easy.instances;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One past ride of the rider: its stops, the GPS track, tariff and extras (to order the same ride
 * again), and what the ride screens show: date, price, distance and driver.
 */
public class History implements Parcelable {

    private String _date = "";
    private double _cost;
    private String _distance = "";
    /**
     * -1 means no car type, both when the key is missing and after parceling.
     */
    private int _carType = -1;
    private ArrayList<AddressPush> _roads = new ArrayList<>();
    private List<LatLng> _track = new ArrayList<>();
    private List<Integer> _tariffs = new ArrayList<>();
    private Driver _driver;

    /**
     * Reads one ride of the history reply: "date", "cost", "distance" (kilometres), "car_type"
     * (-1 when missing), "tariffs" (extra ids), "road" (stops as create_order sends them in
     * route_details), "track" ({"lat","lng"} points) and "driver" (may be absent).
     */
    public History(JSONObject ride) {
        _date = ride.optString("date", "");
        // A missing cost reads as 0.
        _cost = ride.optDouble("cost", 0);
        _distance = ride.optString("distance", "");
        _carType = ride.optInt("car_type", -1);
        JSONArray tariffs = ride.optJSONArray("tariffs");
        if (tariffs != null) {
            for (int i = 0; i < tariffs.length(); i++) {
                // optInt gives 0 for an entry that is not a number, so such an extra becomes id 0.
                _tariffs.add(tariffs.optInt(i));
            }
        }
        _roads = Order.getRoadFromJson(ride.optJSONArray("road"));
        JSONArray track = ride.optJSONArray("track");
        if (track != null) {
            for (int i = 0; i < track.length(); i++) {
                JSONObject point = track.optJSONObject(i);
                // Entries that are not objects are skipped; a point missing "lat" or "lng" gets 0
                // for that coordinate.
                if (point != null) _track.add(new LatLng(point.optDouble("lat", 0), point.optDouble("lng", 0)));
            }
        }
        JSONObject driver = ride.optJSONObject("driver");
        // Without a "driver" object the ride keeps a null driver.
        if (driver != null) _driver = new Driver(driver);
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    private History(Parcel in) {
        _date = readString(in);
        _cost = in.readDouble();
        _distance = readString(in);
        _carType = in.readInt();
        // Reads the list that writeTypedList wrote; stops must stay Parcelable through
        // AddressPush.CREATOR.
        _roads = in.createTypedArrayList(AddressPush.CREATOR);
        // The count comes first, then latitude and longitude per point; the order must match
        // writeToParcel.
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            _track.add(new LatLng(in.readDouble(), in.readDouble()));
        }
        size = in.readInt();
        for (int i = 0; i < size; i++) {
            _tariffs.add(in.readInt());
        }
        // Driver's class loader is needed to find its CREATOR; a null driver written by
        // writeParcelable reads back as null.
        _driver = in.readParcelable(Driver.class.getClassLoader());
    }

    /**
     * The live track; callers clear it to keep the Parcel small.
     */
    public List<LatLng> getTrack() {
        return _track;
    }

    public ArrayList<AddressPush> getRoads() {
        return _roads;
    }

    public List<Integer> getTariffs() {
        return _tariffs;
    }

    /**
     * Car type code of the ride's tariff; -1 when the server gave none.
     */
    public int getCarType() {
        return _carType;
    }

    public String getDate() {
        return _date;
    }

    public double getCost() {
        return _cost;
    }

    public String getDistance() {
        return _distance;
    }

    /**
     * The ride's driver, or null when the server gave none.
     */
    public Driver getDriver() {
        return _driver;
    }

    public static final Creator<History> CREATOR = new Creator<History>() {
        @Override
        public History createFromParcel(Parcel in) {
            return new History(in);
        }

        @Override
        public History[] newArray(int size) {
            return new History[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Track points go as plain latitude/longitude pairs after their count, and so do the extra
     * ids.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeString(dest, _date);
        dest.writeDouble(_cost);
        writeString(dest, _distance);
        dest.writeInt(_carType);
        dest.writeTypedList(_roads);
        // Two points give an int 2 followed by four doubles.
        dest.writeInt(_track.size());
        for (LatLng point : _track) {
            dest.writeDouble(point.latitude);
            dest.writeDouble(point.longitude);
        }
        dest.writeInt(_tariffs.size());
        for (Integer id : _tariffs) {
            // Entries filled here come from optInt or readInt and are never null; a null added
            // through getTariffs would throw when unboxed here.
            dest.writeInt(id);
        }
        // Writes a marker for a null driver, so a ride without a driver parcels too.
        dest.writeParcelable(_driver, flags);
    }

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
