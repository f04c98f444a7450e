/*
 * Holds one vehicle's id, transfer flag, status and descriptive strings. It is built from a JSON
 * object or a Parcel, and status, transfer flag, model, colour and number decide equality. Every
 * construction path leaves model, colour and number non-null, which hashCode() and equals() rely
 * on when calling methods on them. update() changes only id and image, so it never alters equality
 * or the hash. Parcelling writes status, a flag byte and id, then four length-prefixed UTF-8
 * strings.
 */
package org.ta.easy.instances;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class Car implements Parcelable {

    private int _id;
    private boolean _transfer;
    private int _status;
    private String _modelCar = "";
    private String _colorCar = "";
    private String _numberCar = "";
    private String _imageCar = "";

    /**
     * Both constructors here are package-private, so outside code obtains instances through
     * CREATOR or other classes in this package.
     */
    Car() {
    }

    /**
     * Reads in the same order writeToParcel() writes. Any non-zero flag byte means transfer.
     */
    Car(Parcel parcel) {
        _status = parcel.readInt();
        _transfer = parcel.readByte() != 0;
        _id = parcel.readInt();
        _modelCar = readString(parcel);
        _colorCar = readString(parcel);
        _numberCar = readString(parcel);
        _imageCar = readString(parcel);
    }

    Car(JSONObject auto) {
        // A missing key falls back to id 0, transfer false, status 1 or an empty string. The key
        // "auto" fills the model and "gos_number" the number.
        _id = auto.optInt("id", 0);
        _transfer = auto.optBoolean("transfer", false);
        _status = auto.optInt("status", 1);
        _modelCar = auto.optString("auto", "");
        _numberCar = auto.optString("gos_number", "");
        _colorCar = auto.optString("color", "");
        _imageCar = auto.optString("car_image_url", "");
    }

    /**
     * A null image is accepted. It is parcelled as an empty string and comes back as "".
     */
    protected void update(int id, String image_src) {
        this._id = id;
        this._imageCar = image_src;
    }

    public int getId() {
        return _id;
    }

    public String getColor() {
        return _colorCar;
    }

    public String getNumber() {
        return _numberCar;
    }

    public String getModelCar() {
        return _modelCar;
    }

    public String getImageCar() {
        return _imageCar;
    }

    public int getStatus() {
        return _status;
    }

    public boolean isTransfer() {
        return _transfer;
    }

    @Override
    public String toString() {
        return "Car{"
                + ", modelCar='" + _modelCar + '\''
                + ", color='" + _colorCar + '\''
                + ", number='" + _numberCar + '\''
                + ", status=" + _status
                + '}';
    }

    @Override
    public int hashCode() {
        // The hash uses model, colour and number, which equals() compares as well.
        int result = _modelCar.hashCode();
        result = 31 * result + _colorCar.hashCode();
        result = 31 * result + _numberCar.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Car car = (Car) o;

        // Status, the transfer flag, model, colour and number decide equality. The id and the
        // image are ignored.
        if (_status != car._status) return false;
        if (_transfer != car._transfer) return false;
        return _modelCar.equals(car._modelCar) && _colorCar.equals(car._colorCar) && _numberCar.equals(car._numberCar);

    }

    public static final Parcelable.Creator<Car> CREATOR = new Parcelable.Creator<Car>() {
        @Override
        public Car createFromParcel(Parcel in) {
            return new Car(in);
        }

        @Override
        public Car[] newArray(int size) {
            return new Car[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_status);
        // The boolean goes out as one byte, 1 or 0, because it is read back with readByte().
        dest.writeByte(_transfer ? (byte) 1 : (byte) 0);
        dest.writeInt(_id);
        writeString(dest, _modelCar);
        writeString(dest, _colorCar);
        writeString(dest, _numberCar);
        writeString(dest, _imageCar);
    }

    private String readString(Parcel parcel) {
        // The byte count comes first, so the array can be sized before readByteArray fills it.
        byte[] b = new byte[parcel.readInt()];
        parcel.readByteArray(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private void writeString(Parcel parcel, String str) {
        // Null and "" are written identically, which is why a parcelled Car never holds null
        // strings.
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
