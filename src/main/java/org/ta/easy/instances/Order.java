package org.ta.easy.instances;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ta.easy.queries.newgeo.NewGeocode;

/**
 * One taxi order: its stops, the chosen tariff and payment, and once placed its id, driver and
 * price. The map and order screens share one instance through getInstance(); status polls and the
 * history hand over ordinary instances. Screens pass it as a Parcel or as Gson JSON, so every
 * instance field must stay Gson-friendly.
 */
public class Order implements Parcelable {

    /**
     * Shared instance. Its identity never changes: updateOrderInstance and cleanAll change its
     * fields in place, because screens keep the reference in final fields.
     */
    private static final Order ourInstance = new Order();

    public enum PaymentType { CASH, CASHLESS, PAY_CARD }

    private int _idOrder;
    private int _idCar;
    private int _timeOnPost;
    /**
     * The stops, index 0 the pickup, and the matching map points. Callers change both lists in
     * place and keep their indexes matching.
     */
    private ArrayList<AddressPush> _road = new ArrayList<>();
    private ArrayList<LatLng> _route = new ArrayList<>();
    /**
     * The address under the map pin, null until one is detected.
     */
    private AddressPush _temp;
    private NewGeocode _addresses;
    private Driver _driver;
    private OrderStatus _status = OrderStatus.UNKNOWN;
    private String _tariffCar = "";
    private List<Integer> _tariffAdditional = new ArrayList<>();
    private PreOrderTime _preOrderTime = new PreOrderTime();
    private PaymentType _paymentType = PaymentType.CASH;
    private boolean _useBonus;
    private String _comment = "";
    private String _distance = "";
    private double _cost;
    /**
     * Start of the ride as the server writes it ("yyyy-MM-dd HH:mm:ss"), and the ride and waiting
     * times in minutes; the payment screen shows them.
     */
    private String _date = "";
    private int _rideTime;
    private int _waitTime;

    public Order() {
    }

    /**
     * Reads an order of a status or authorization reply: "id_order", "road" (stops as
     * create_order sends them in route_details), "time_on_post" (minutes until the car arrives),
     * "cost", "distance" (kilometres), "driver" (absent or null while no car is assigned),
     * "date", "ride_time" and "wait_time" (minutes).
     */
    public Order(JSONObject order) {
        // 0 when absent, the same value cleanAll uses for no order.
        _idOrder = order.optInt("id_order", 0);
        _road = getRoadFromJson(order.optJSONArray("road"));
        // One map point per stop, built here so the two lists start with matching indexes.
        for (AddressPush stop : _road) {
            _route.add(new LatLng(stop.getLatitude(), stop.getLongitude()));
        }
        _timeOnPost = order.optInt("time_on_post", 0);
        _cost = order.optDouble("cost", 0);
        _date = order.optString("date", "");
        _rideTime = order.optInt("ride_time", 0);
        _waitTime = order.optInt("wait_time", 0);
        _distance = order.optString("distance", "");
        JSONObject driver = order.optJSONObject("driver");
        // optJSONObject gives null both for a missing key and for a JSON null, so _driver stays
        // null.
        if (driver != null) _driver = new Driver(driver);
    }

    /**
     * Reads the fields in the order writeToParcel writes them. The stops lose their geocode
     * objects, as AddressPush does not parcel them, and the geocoded addresses stay behind.
     */
    private Order(Parcel in) {
        _idOrder = in.readInt();
        _idCar = in.readInt();
        _timeOnPost = in.readInt();
        // Must come right after the three ints, because writeTypedList wrote the stops at this
        // position.
        _road = in.createTypedArrayList(AddressPush.CREATOR);
        // The count comes first, then one latitude/longitude pair per point.
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            // Java evaluates the arguments left to right, so the first readDouble is the latitude,
            // as writeToParcel writes it.
            _route.add(new LatLng(in.readDouble(), in.readDouble()));
        }
        // Null was written for an unset address pin or no driver, and readParcelable gives it back
        // as null.
        _temp = in.readParcelable(AddressPush.class.getClassLoader());
        _driver = in.readParcelable(Driver.class.getClassLoader());
        // Statuses are parcelled by name, and valueOf throws IllegalArgumentException for a name
        // no constant has, so the constant names are part of the parcel format.
        _status = OrderStatus.valueOf(readString(in));
        _tariffCar = readString(in);
        size = in.readInt();
        for (int i = 0; i < size; i++) {
            _tariffAdditional.add(in.readInt());
        }
        _preOrderTime = in.readParcelable(PreOrderTime.class.getClassLoader());
        _paymentType = PaymentType.valueOf(readString(in));
        // The flag is one byte: 1 for true, 0 for false.
        _useBonus = in.readByte() != 0;
        _comment = readString(in);
        _distance = readString(in);
        _cost = in.readDouble();
        _date = readString(in);
        _rideTime = in.readInt();
        _waitTime = in.readInt();
    }

    public static Order getInstance() {
        return ourInstance;
    }

    /**
     * Copies the fields of order into the shared instance. The lists are copied, so later changes
     * to the shared order do not reach the given one.
     */
    public static void updateOrderInstance(Order order) {
        // Copying the shared order into itself would swap its lists for copies and cut off the
        // live lists screens got from getRoad and get_route.
        if (order == ourInstance) return;
        ourInstance._idOrder = order._idOrder;
        ourInstance._idCar = order._idCar;
        ourInstance._timeOnPost = order._timeOnPost;
        ourInstance._road = new ArrayList<>(order._road);
        ourInstance._route = new ArrayList<>(order._route);
        // The pin address, driver and pre-order time are shared by reference, so changing one of
        // those objects changes it in both orders.
        ourInstance._temp = order._temp;
        ourInstance._addresses = order._addresses;
        ourInstance._driver = order._driver;
        ourInstance._status = order._status;
        ourInstance._tariffCar = order._tariffCar;
        ourInstance._tariffAdditional = new ArrayList<>(order._tariffAdditional);
        ourInstance._preOrderTime = order._preOrderTime;
        ourInstance._paymentType = order._paymentType;
        ourInstance._useBonus = order._useBonus;
        ourInstance._comment = order._comment;
        ourInstance._distance = order._distance;
        ourInstance._cost = order._cost;
        ourInstance._date = order._date;
        ourInstance._rideTime = order._rideTime;
        ourInstance._waitTime = order._waitTime;
    }

    /**
     * Puts every field back to its starting value: id 0, no stops, no route, no driver. The lists
     * are replaced by new empty ones, so an order that was copied from this one keeps its stops.
     */
    public void cleanAll() {
        _idOrder = 0;
        _idCar = 0;
        _timeOnPost = 0;
        _road = new ArrayList<>();
        _route = new ArrayList<>();
        _temp = null;
        _addresses = null;
        _driver = null;
        _status = OrderStatus.UNKNOWN;
        _tariffCar = "";
        _tariffAdditional = new ArrayList<>();
        _preOrderTime = new PreOrderTime();
        _paymentType = PaymentType.CASH;
        _useBonus = false;
        _comment = "";
        _distance = "";
        _cost = 0;
        _date = "";
        _rideTime = 0;
        _waitTime = 0;
    }

    /**
     * The live list of stops; callers add, set and remove on it directly.
     */
    public ArrayList<AddressPush> getRoad() {
        return _road;
    }

    /**
     * A missing stop gives a new empty address that is not in the list, so callers can read and
     * fill a slot that is not there yet without a check.
     */
    public AddressPush getRoad(int index) {
        // A null entry inside the list also counts as missing.
        if (isRoadExist(index)) return _road.get(index);
        return new AddressPush();
    }

    public void setRoad(List<AddressPush> road) {
        // The list is copied; later changes to the caller's list do not reach the order.
        _road = new ArrayList<>(road);
    }

    public boolean isRoadExist(int index) {
        return index >= 0 && index < _road.size() && _road.get(index) != null;
    }

    /**
     * The live list of map points, one per stop at the same index.
     */
    public ArrayList<LatLng> get_route() {
        return _route;
    }

    public void setRoute(ArrayList<LatLng> route) {
        // Not copied: the given list becomes the live route.
        _route = route;
    }

    public AddressPush getTemp() {
        return _temp;
    }

    public void setTemp(AddressPush address) {
        this._temp = address;
    }

    /**
     * The geocoded addresses kept with the order; callers only clear them.
     */
    public void setAddresses(NewGeocode addresses) {
        this._addresses = addresses;
    }

    public int getIdOrder() {
        return _idOrder;
    }

    public void setIdOrder(int id) {
        this._idOrder = id;
    }

    public void setStatus(OrderStatus status) {
        this._status = status;
    }

    /**
     * The assigned car and driver, or null while no car is assigned.
     */
    public Driver getDriverModel() {
        return _driver;
    }

    /**
     * Minutes until the car arrives.
     */
    public int getTimeOnPost() {
        return _timeOnPost;
    }

    /**
     * The car picked on the map; 0 means none.
     */
    public int getIdCar() {
        return _idCar;
    }

    public void setIdCar(int id) {
        this._idCar = id;
    }

    /**
     * Car type code of the chosen tariff, such as "3". Empty means the service's first tariff.
     */
    public String getTariffCar() {
        return _tariffCar;
    }

    public void setTariffCar(String carType) {
        this._tariffCar = carType;
    }

    /**
     * The live list of additional service ids; a change to it changes the order.
     */
    public List<Integer> getTariffAdditional() {
        return _tariffAdditional;
    }

    public void setTariffAdditional(List<Integer> ids) {
        // Not copied: the given list becomes the live list.
        _tariffAdditional = ids;
    }

    public PreOrderTime getPreOrderTime() {
        return _preOrderTime;
    }

    /**
     * Set by the order screen.
     */
    public void setPreOrderTime(PreOrderTime preOrderTime) {
        this._preOrderTime = preOrderTime;
    }

    public PaymentType getPaymentType() {
        return _paymentType;
    }

    /**
     * Set by the order screen.
     */
    public void setPaymentType(PaymentType paymentType) {
        this._paymentType = paymentType;
    }

    public boolean isUseBonus() {
        return _useBonus;
    }

    /**
     * Set by the order screen.
     */
    public void setUseBonus(boolean useBonus) {
        this._useBonus = useBonus;
    }

    public String getComment() {
        return _comment;
    }

    public void setComment(String comment) {
        this._comment = comment;
    }

    /**
     * Kilometres as text, for example "12.5".
     */
    public String getDistance() {
        return _distance;
    }

    public void setDistance(String km) {
        this._distance = km;
    }

    public double getCost() {
        return _cost;
    }

    public void setCost(double price) {
        this._cost = price;
    }

    public String getDate() {
        return _date;
    }

    public int getRideTime() {
        return _rideTime;
    }

    public int getWaitTime() {
        return _waitTime;
    }

    /**
     * Turns stops as create_order sends them into addresses: "coords" {"lat","lng"}, "city",
     * "street", "home", "building", "entrance", "apartment", "point" and "placeName". The one-line
     * text is the point, or else street and house. A null array gives an empty list.
     */
    public static ArrayList<AddressPush> getRoadFromJson(JSONArray stops) {
        ArrayList<AddressPush> road = new ArrayList<>();
        if (stops == null) return road;
        for (int i = 0; i < stops.length(); i++) {
            JSONObject stop = stops.optJSONObject(i);
            // Entries that are not objects are skipped, so a stop's index can differ from its
            // index in the JSON array.
            if (stop == null) continue;
            AddressPush address = new AddressPush();
            JSONObject coords = stop.optJSONObject("coords");
            if (coords != null) {
                // Without "coords" the address keeps its starting coordinates; a missing "lat" or
                // "lng" gives 0.
                address.setLatitude(coords.optDouble("lat", 0));
                address.setLongitude(coords.optDouble("lng", 0));
            }
            address.setCity(stop.optString("city", ""));
            address.setStreet(stop.optString("street", ""));
            address.setHouse(stop.optString("home", ""));
            address.setHousing(stop.optString("building", ""));
            address.setEntrance(stop.optString("entrance", ""));
            address.setRoom(stop.optString("apartment", ""));
            address.setPoint(stop.optString("point", ""));
            address.set_PlaceName(stop.optString("placeName", ""));
            if (address.isPointExist()) address.setOneStr(address.getPoint());
            else address.setOneStr(String.format("%s %s", address.getStreet(), address.getHouse()).trim());
            road.add(address);
        }
        return road;
    }

    /**
     * Android looks up this public static field by the name CREATOR to rebuild parcelled orders.
     */
    public static final Creator<Order> CREATOR = new Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel in) {
            return new Order(in);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Map points go as plain latitude/longitude pairs after their count, and so do the
     * additional service ids. Enums go by name.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_idOrder);
        dest.writeInt(_idCar);
        dest.writeInt(_timeOnPost);
        dest.writeTypedList(_road);
        dest.writeInt(_route.size());
        for (LatLng point : _route) {
            dest.writeDouble(point.latitude);
            dest.writeDouble(point.longitude);
        }
        dest.writeParcelable(_temp, flags);
        dest.writeParcelable(_driver, flags);
        writeString(dest, _status.name());
        writeString(dest, _tariffCar);
        dest.writeInt(_tariffAdditional.size());
        for (Integer id : _tariffAdditional) {
            // Each Integer is unboxed, so a null id in the list throws NullPointerException.
            dest.writeInt(id);
        }
        dest.writeParcelable(_preOrderTime, flags);
        writeString(dest, _paymentType.name());
        dest.writeByte(_useBonus ? (byte) 1 : (byte) 0);
        writeString(dest, _comment);
        writeString(dest, _distance);
        dest.writeDouble(_cost);
        writeString(dest, _date);
        dest.writeInt(_rideTime);
        dest.writeInt(_waitTime);
    }

    private String readString(Parcel parcel) {
        // writeByteArray stores its own length as well, so readByteArray needs an array of exactly
        // the length read here.
        byte[] b = new byte[parcel.readInt()];
        parcel.readByteArray(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    /**
     * Nulls are written as "", so they read back as "".
     */
    private void writeString(Parcel parcel, String str) {
        if (str != null) {
            // Both sides use UTF-8, so non-ASCII text survives the round trip.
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
