package org.ta.easy.instances;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * A car with its driver: a free car near the map centre, the car assigned to an order, or a
 * driver from the ride history. The car part is read by Car, the driver part here.
 */
public class Driver extends Car {

    /**
     * Defaults are "" and 0 so Driver() and replies missing keys never leave null strings.
     */
    private String _driverName = "";
    private String _phone = "";
    private String _imageDriver = "";
    private double _latitude = 0.0;
    private double _longitude = 0.0;
    private float _vector;
    private boolean _blocked;

    Driver() {
    }

    /**
     * Car keys are read by Car(JSONObject). Driver keys: "name", "phone", "photo" (path on
     * the service host), "lat", "lng", "vector" (heading in degrees) and "blocked".
     * Missing strings default to "", missing numbers to 0.
     */
    public Driver(JSONObject driver) {
        super(driver);
        _driverName = driver.optString("name", "");
        _phone = driver.optString("phone", "");
        _imageDriver = driver.optString("photo", "");
        // Missing coordinates read as 0,0, which getLatLng returns as an ordinary position.
        _latitude = driver.optDouble("lat", 0);
        _longitude = driver.optDouble("lng", 0);
        // Narrowed to float; for example 90.0 stays 90.0.
        _vector = (float) driver.optDouble("vector", 0);
        _blocked = driver.optBoolean("blocked", false);
    }

    /**
     * Car reads its fields first, so the driver fields follow in the order writeToParcel writes
     * them after the car.
     */
    private Driver(Parcel parcel) {
        // super(parcel) must run first because writeToParcel writes the car part before the driver
        // part.
        super(parcel);
        _driverName = readString(parcel);
        _phone = readString(parcel);
        _imageDriver = readString(parcel);
        _latitude = parcel.readDouble();
        _longitude = parcel.readDouble();
        _vector = parcel.readFloat();
        // Written as 1 or 0 by writeToParcel.
        _blocked = parcel.readByte() != 0;
    }

    public String getDriverName() {
        return _driverName;
    }

    public String getPhone() {
        return _phone;
    }

    public boolean isPhoneEmpty() {
        return _phone == null || _phone.isEmpty();
    }

    public String getImageDriver() {
        return _imageDriver;
    }

    public LatLng getLatLng() {
        return new LatLng(_latitude, _longitude);
    }

    public float getVector() {
        return _vector;
    }

    /**
     * Whether the customer has blocked this driver.
     */
    public boolean isBlocked() {
        return _blocked;
    }

    /**
     * Holds every field, since map markers compare drivers by this text: a moved or turned car
     * gives a different string.
     */
    @Override
    public String toString() {
        // Car fields come in through getters and super.toString(). Leaving any field out means a
        // change to it no longer gives a new string, so the marker is not refreshed.
        return "Driver{"
                + "id=" + getId()
                + ", status=" + getStatus()
                + ", transfer=" + isTransfer()
                + ", latitude=" + _latitude
                + ", longitude=" + _longitude
                + ", vector=" + _vector
                + ", name='" + _driverName + '\''
                + ", phone='" + _phone + '\''
                + ", imageDriver='" + _imageDriver + '\''
                + ", blocked=" + _blocked
                + ", " + super.toString()
                + ", imageCar='" + getImageCar() + '\''
                + '}';
    }

    public static final Parcelable.Creator<Driver> CREATOR = new Parcelable.Creator<Driver>() {
        @Override
        public Driver createFromParcel(Parcel in) {
            return new Driver(in);
        }

        @Override
        public Driver[] newArray(int size) {
            return new Driver[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Car fields first; the Parcel constructor reads in this same order.
        super.writeToParcel(dest, flags);
        writeString(dest, _driverName);
        writeString(dest, _phone);
        writeString(dest, _imageDriver);
        dest.writeDouble(_latitude);
        dest.writeDouble(_longitude);
        dest.writeFloat(_vector);
        // Parcel has no boolean write here, so the flag goes as one byte.
        dest.writeByte(_blocked ? (byte) 1 : (byte) 0);
    }

    private String readString(Parcel parcel) {
        // Length prefix first, then the bytes, exactly as writeString writes them.
        byte[] b = new byte[parcel.readInt()];
        parcel.readByteArray(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    /**
     * Nulls are written as "", so they read back as "".
     */
    private void writeString(Parcel parcel, String str) {
        // The prefix counts UTF-8 bytes, not chars.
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
