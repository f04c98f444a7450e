package org.ta.easy.instances;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tariffs of a taxi service and the additional services an order may carry, sent with the
 * authorization reply as {"tariffs":[...],"additional":[...]}. The list order is the display
 * order; element 0 is the fallback tariff. The source JSON is kept, so the object is stored
 * (settings table) and parcelled as that text and parsed again.
 */
public class TaxiServiceTariffs implements Parcelable {

    /**
     * Row key in the settings table; at most 10 characters (CHAR(10)).
     */
    public static final String TYPE = "tariffs";

    /**
     * Needed by Parcelable; createFromParcel goes through the Parcel constructor, so the lists are
     * always parsed again from the stored JSON.
     */
    public final static Parcelable.Creator<TaxiServiceTariffs> CREATOR = new Parcelable.Creator<TaxiServiceTariffs>() {

        @Override
        public TaxiServiceTariffs createFromParcel(Parcel source) {
            return new TaxiServiceTariffs(source);
        }

        @Override
        public TaxiServiceTariffs[] newArray(int size) {
            return new TaxiServiceTariffs[size];
        }
    };

    /**
     * Always item.toString() of the object the lists were built from, and "{}" after null or
     * unreadable text. Storing and parcelling use only this text, so it and the lists must come
     * from the same object.
     */
    private String jsonSource;
    /**
     * Filled once, in the constructor. The getters return these lists themselves, so a caller's
     * edits change this object but never jsonSource.
     */
    private final List<Tariff> _tariffs = new ArrayList<>();
    private final List<Additional> _additional = new ArrayList<>();

    /**
     * Both lists empty, never null.
     */
    public TaxiServiceTariffs() {
        this(new JSONObject());
    }

    public TaxiServiceTariffs(JSONObject item) {
        // Taken before parsing, so the saved text is exactly what the lists were read from.
        this.jsonSource = item.toString();
        JSONArray tariffs = item.optJSONArray("tariffs");
        if (tariffs != null) {
            for (int i = 0; i < tariffs.length(); i++) {
                // Elements that are not objects are skipped, so list positions can differ from
                // source indices. For example, [{a}, 5, {b}] gives two tariffs, at positions 0 and
                // 1.
                JSONObject tariff = tariffs.optJSONObject(i);
                if (tariff != null) _tariffs.add(new Tariff(tariff));
            }
        }
        JSONArray additional = item.optJSONArray("additional");
        if (additional != null) {
            for (int i = 0; i < additional.length(); i++) {
                JSONObject add = additional.optJSONObject(i);
                if (add != null) _additional.add(new Additional(add));
            }
        }
    }

    /**
     * From the JSON text stored by getContentValues ("title" column). Null or unreadable text
     * gives empty lists.
     */
    public TaxiServiceTariffs(String json) {
        this(parse(json));
    }

    protected TaxiServiceTariffs(Parcel in) {
        this(readString(in));
    }

    /**
     * A null string reaches here from the String constructor. Both failures give an empty object,
     * and so empty lists.
     */
    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            return new JSONObject();
        }
    }

    /**
     * One row of the settings table: "val" is the key, "title" the source JSON.
     */
    public ContentValues getContentValues() {
        ContentValues result = new ContentValues();
        result.put("val", TYPE);
        result.put("title", jsonSource);
        return result;
    }

    /**
     * The live list, not a copy.
     */
    public List<Tariff> getTariffList() {
        return _tariffs;
    }

    /**
     * By list position; null when the position is out of range.
     */
    public Tariff getTariff(int index) {
        return index >= 0 && index < _tariffs.size() ? _tariffs.get(index) : null;
    }

    public List<Additional> getAdditionalList() {
        return _additional;
    }

    /**
     * By list position; null when the position is out of range.
     */
    public Additional getAdditional(int index) {
        return index >= 0 && index < _additional.size() ? _additional.get(index) : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the source JSON is written; the Parcel constructor parses it again, so a name changed
     * with Tariff.setName comes back as the server sent it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeString(dest, jsonSource);
    }

    private static String readString(Parcel parcel) {
        // The array must have the written length, because readByteArray checks it against the
        // length that writeByteArray stored. Both sides must keep this int-then-bytes order.
        byte[] b = new byte[parcel.readInt()];
        parcel.readByteArray(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static void writeString(Parcel parcel, String str) {
        if (str != null) {
            // The int is the UTF-8 byte count, not the character count. A name in a two-byte
            // script has twice as many bytes as letters.
            byte[] b = str.getBytes(StandardCharsets.UTF_8);
            parcel.writeInt(b.length);
            parcel.writeByteArray(b);
        }
        else {
            parcel.writeInt(0);
            parcel.writeByteArray(new byte[0]);
        }
    }

    /**
     * One tariff. The car type is the numeric code sent to the server as "car_type"/"tariff";
     * a negative id marks the service default tariff. order_type_in_app: "0" cash and card,
     * "1" cash only, "2" card only.
     */
    public static class Tariff {
        private int _id;
        private String _carType;
        private String _name;
        private String order_type_in_app;
        private String _image;
        private String _note;
        private String _description;

        /**
         * A missing key reads as 0 or the empty string. The exception is order_type_in_app, which
         * falls back to "0" (cash and card).
         */
        Tariff(JSONObject item) {
            _id = item.optInt("id");
            _carType = item.optString("car_type");
            _name = item.optString("name");
            order_type_in_app = item.optString("order_type_in_app", "0");
            _image = item.optString("image");
            _note = item.optString("note");
            _description = item.optString("description");
        }

        public int getId() {
            return _id;
        }

        public String getCarType() {
            return _carType;
        }

        public String getName() {
            return _name;
        }

        /**
         * Lost when the object is parcelled or reloaded, because only jsonSource is kept.
         */
        public void setName(String name) {
            this._name = name;
        }

        public String getOrder_type_in_app() {
            return order_type_in_app;
        }

        /**
         * File name of the tariff picture, served at /taxi/images/tariffs/ on the service host.
         */
        public String getImage() {
            return _image;
        }

        public String getNote() {
            return _note;
        }

        public String getDescription() {
            return _description;
        }
    }

    /**
     * An additional service (extra) the rider may add to the order; its id is what the order
     * sends in "tariff_add".
     */
    public static class Additional {
        private int _id;
        private String _name;
        private double _price;

        Additional(JSONObject item) {
            _id = item.optInt("id");
            _name = item.optString("name");
            // A missing or non-numeric price reads as 0.
            _price = item.optDouble("price", 0);
        }

        public int getId() {
            return _id;
        }

        public String getName() {
            return _name;
        }

        public double getPrice() {
            return _price;
        }
    }
}
