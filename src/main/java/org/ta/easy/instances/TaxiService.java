/*
 * Holds the chosen taxi service's connection and display settings, plus much shared session state
 * for the UI and orders, in one static instance that getInstance always returns. A service
 * instance can be built from a server JSON object, from a database row holding that JSON, or from
 * a Parcel. changeTaxi then copies one instance's connection and display fields into the shared
 * instance. getServiceUri joins protocol, ip and path into request URLs, and getApi turns the
 * server version text into one integer. Other code keeps map markers, route ids, prices, order
 * flags and event notifications here, and a few flags are saved in SharedPreferences.
 */
package org.ta.easy.instances;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.yandex.mapkit.map.PlacemarkMapObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.R;
import org.ta.easy.activity.OrderActivity;
import org.ta.easy.bd.EventNotification;
import org.ta.easy.bd.EventNotifications;
import org.ta.easy.fav_adapter.Address;
import org.ta.easy.queries.api.utils.Utility;
import org.ta.easy.utils.base.BaseHelper;

/**
 * Comparable orders services by the first letter of their name, and Parcelable lets an instance be
 * passed in a Parcel through CREATOR and writeToParcel.
 */
public class TaxiService implements Comparable<TaxiService>, Parcelable {

    /**
     * Created when the class loads, and getInstance always returns this object. The public
     * constructors still create separate instances, whose fields changeTaxi can copy in.
     */
    private static final TaxiService ourInstance = new TaxiService(); // Instance singleton class TaxiService
    /**
     * Rebuilds instances through the protected Parcel constructor, which must read fields in the
     * same order that writeToParcel writes them.
     */
    public final static Parcelable.Creator<TaxiService> CREATOR = new Parcelable.Creator<TaxiService>() {

        @Override
        public TaxiService createFromParcel(Parcel source) {
            return new TaxiService(source);
        }

        @Override
        public TaxiService[] newArray(int size) {
            return new TaxiService[size];
        }
    };
    /**
     * Raw JSON text set by setPostJson and returned by getPostJson; no other method in this class
     * reads it.
     */
    String json;
    String json_favorite;
    /**
     * Kept with its "://" suffix; getServiceUri strips that suffix and lowercases the rest before
     * using it as the URI scheme.
     */
    private String _protocol = "http://";
    private String _ip = "";
    /**
     * Default request path for getServiceUri() called with no argument; the String overload uses
     * the caller's path instead.
     */
    private String _path = "/taxi/client_app/get_taxi_light.php";
    private int _id = 0;
    private String _city = "";
    private String _country = "";
    private String _countryCode;
    private String _name;
    /**
     * The full text of the JSON object the service was built from, returned by getJson and saved
     * through getContentValues.
     */
    private String jsonSource;
    private String _phoneFormat;
    private String _currency;
    private FormStatus _form;
    private String userResponseToken = " ";
    LatLng city_srvice;

    /**
     * Default coordinates, kept until the JSON constructor, the Parcel constructor, changeTaxi or
     * setLatLng replaces them.
     */
    private LatLng _latlng = new LatLng(46.975484, 31.99387);
    private boolean _cashless_payment;
    /**
     * A string resource id rather than text; getMeasure resolves it with a Context.
     */
    private int _measure = R.string.measure_global;
    private String default_card_name = "0";
    double proporse_price;

    private TaxiServiceTariffs _tariffs = new TaxiServiceTariffs();

    private List<AddressPush> _topOrders = new ArrayList<>();
    private List<AddressPush> _topOrdersTo = new ArrayList<>();

    /**
     * Must keep the three-part dotted form that getApi parses; this default gives an api value of
     * 0.
     */
    private String server_version = "0.0.0";
    String geouuid;

    private int SizeIdRoute = 0;


    private String id_route = "-1";
    Context ctx;
    OrderActivity.ProposePrice mProposePrice;

    private TaxiServiceSettings _settings = new TaxiServiceSettings();
    private final String yandex_key = "YOUR_YANDEX_MAPKIT_API_KEY";


    /**
     * Markers keyed by integer id. The setter replaces the whole map, so a reference taken from
     * the getter earlier keeps pointing at the old map.
     */
    Map<Integer, PlacemarkMapObject> listMarker_yandex = new HashMap<>();
    List<ModelPoint> listPlace_yandex = new ArrayList<ModelPoint>() {};

    private String cur_aucomp_text = "";

     /**
      * Read one entry at a time through getElementListMarkerPlace_yandex, which gives null for an
      * id the map does not contain.
      */
     Map<Integer, PlacemarkMapObject> listMarkerPlace_yandex = new HashMap<>();

    EventNotifications eventNotifications;

    String orderId = "0";


    private boolean new_interf_theme = true;


    public boolean is_New_theme() {
        return new_interf_theme;
    }

    public void setNew_theme(boolean new_theme) {
        this.new_interf_theme = new_theme;
    }

    boolean new_theme = false;

    int autoC_roads = 0;
    Address autoCadress;

    public int getAutoC_roads() {
        return autoC_roads;
    }

    public void setAutoC_roads(int autoC_roads) {
        this.autoC_roads = autoC_roads;
    }

    public Address getAdressAuto() {
        return autoCadress;
    }

    public void setAdressAuto(Address autoCadress) {
        this.autoCadress = autoCadress;
    }

    public boolean getUpdateMap() {
        return isUpdateMap;
    }

    public void setUpdateMap(boolean updateMap) {
        isUpdateMap = updateMap;
    }

    boolean isUpdateMap = true;


    public String getIp() {
        return _ip;
    }

    public void setIp(String ip) {
        this._ip = ip;
    }

    /////IP SERVICE/////
    String ip2 = "";

    /**
     * Stored as the int from Color.parseColor, separately from the text form in brandColor2; each
     * setter updates only its own field.
     */
    Integer brandColor = Color.parseColor("#05C800");

    public int getBrandColor() {
        return brandColor;
    }

    public void setBrandColor(int brandColor) {
        this.brandColor = brandColor;
    }

    public String getBrandColor2() {
        return brandColor2;
    }

    public void setBrandColor2(String brandColor2) {
        this.brandColor2 = brandColor2;
    }

    String brandColor2 = "#05C800";

    public String getCity_autocompleate() {
        return city_autocompleate;
    }

    String city_autocompleate = "";

    public void setCity_autocompleate(String city_autocompleate) {
        this.city_autocompleate = city_autocompleate;
    }

    /**
     * Boxes the stored double into a Double, which is 0.0 until setProporsePrice runs.
     */
    public Double getProporsePrice() {
        return proporse_price;
    }

    public void setProporsePrice(double price) {
        this.proporse_price = price;
    }

    public TaxiService() {

    }

    /**
     * Each read here must match the order in writeToParcel, or every later read gets the wrong
     * value. Strings go through readString, so a field written as null comes back as "". Only the
     * fields read here are restored; the theme flag, api version, route, price and other session
     * fields keep their declared defaults.
     */
    protected TaxiService(Parcel in) {

        this.jsonSource = readString(in);
        this._protocol = readString(in);
        this._ip = readString(in);
        this._path = readString(in);
        this._id = in.readInt();
        this._countryCode = readString(in);
        this._name = readString(in);
        this._city = readString(in);
        this._country = readString(in);
        this._latlng = in.readParcelable(LatLng.class.getClassLoader());
        this._phoneFormat = readString(in);
        this._currency = readString(in);
        this._cashless_payment = in.readByte() != 0;
        this._measure = in.readInt();
        this._tariffs = in.readParcelable(TaxiServiceTariffs.class.getClassLoader());
        this._form = in.readParcelable(FormStatus.class.getClassLoader());
        this._topOrders = in.createTypedArrayList(AddressPush.CREATOR);
        this._topOrdersTo = in.createTypedArrayList(AddressPush.CREATOR);
        this._settings = in.readParcelable(TaxiServiceSettings.class.getClassLoader());
    }

    /**
     * Missing string keys become "" through optString, a missing id_taxi becomes 0, and a missing
     * lat or lng becomes 0. _countryCode, _measure, tariffs and settings keep their defaults.
     */
    public TaxiService(JSONObject item) {

        this.jsonSource = item.toString();
        // Trimmed because getServiceUri puts the ip into the URI authority as it is, without
        // encoding.
        this._ip = item.optString("ip").trim();
        this._id = item.optInt("id_taxi");
        this._name = item.optString("name");
        this._city = item.optString("city");
        this._country = item.optString("country");
        this._latlng = new LatLng(item.optDouble("lat", 0), item.optDouble("lng", 0));
        this._currency = item.optString("currency");
        // Only "true" in any letter case counts as true: "TRUE" gives true, and "yes" or a missing
        // key gives false.
        this._cashless_payment = item.optString("use_cashless_payment", "false").equalsIgnoreCase("true");
        this._form = new FormStatus(item.optString("user_info"));
        this._phoneFormat = item.optString("phone_format");

        // A missing key defaults to "true"; parseBoolean gives false for any other text, such as
        // "1".
        new_interf_theme = Boolean.parseBoolean(item.optString("new_interf_theme", "true"));

        if (item.has("ip_http") && !item.optString("ip_http", "").isEmpty())
            this._protocol = item.optString("ip_http").trim();

    }

    public static TaxiService getInstance() {
        return ourInstance;
    }

    /**
     * Copies identity, location, currency, cashless flag, form, phone format, protocol and theme
     * from another instance into this one. jsonSource, _path, _countryCode, _measure, tariffs,
     * settings and the session fields are not copied. The LatLng and FormStatus objects are shared
     * with the source, not duplicated.
     */
    public void changeTaxi(TaxiService taxiService) {
        this._ip = taxiService._ip;
        this._id = taxiService._id;
        this._name = taxiService._name;
        this._city = taxiService._city;
        this._country = taxiService._country;
        this._latlng = taxiService._latlng;
        this._currency = taxiService._currency;
        this._cashless_payment = taxiService._cashless_payment;
        this._form = taxiService._form;
        this._phoneFormat = taxiService._phoneFormat;
        this._protocol = taxiService._protocol;
        new_interf_theme = taxiService.new_interf_theme;

    }

    /**
     * Reads JSON text from column 1 of the cursor's current row and passes it to the JSONObject
     * constructor. Text that is not a JSON object throws JSONException.
     */
    public TaxiService(Cursor cursor) throws JSONException {
        this(new JSONObject(cursor.getString(1)));
    }

    /**
     * The id is stored with jsonSource, the full JSON that the JSONObject constructor can parse
     * again.
     */
    public ContentValues getContentValues() {
        ContentValues result = new ContentValues();
        result.put("srv_id", _id);
        result.put("setting", jsonSource);
        return result;
    }

    public String get_UserResponseToken() {
        return userResponseToken;
    }

    public void set_UserResponseToken(String userResponseToken) {
        this.userResponseToken = userResponseToken;
    }

    /**
     * Splits server_version on dots and weights the parts by 100, 10 and 1, so "2.3.4" gives 200 +
     * 30 + 4 = 234. Fewer than three parts, or a part that is not a number, throws an exception
     * here.
     */
    public int getApi() {

        String[] parts = server_version.split("\\.");


        return Integer.parseInt(parts[0]) * 100 + Integer.parseInt(parts[1]) * 10 + Integer.parseInt(parts[2]);

    }

    /**
     * Stores the text without checking it; the text is only parsed when getApi splits it.
     */
    public void setApi(String api) {

        server_version = api;

    }
    public String getApiString() {

        return server_version;

    }
    public String getJson() {

        return jsonSource;

    }

    public String getCard_default() {

        return default_card_name;

    }

    public void setCard_default(String def_cart) {

        default_card_name = def_cart;

    }

   public Map<Integer, PlacemarkMapObject> getListMarker_yandex() {
        return listMarker_yandex;
    }
   public void setListMarker_yandex(Map<Integer, PlacemarkMapObject> listMarker_yandex) {
        this.listMarker_yandex = listMarker_yandex;
    }

   public List<ModelPoint> getListPlace_yandex() {
        return listPlace_yandex;
    }
   public void setListPlace_yandex(List<ModelPoint> listPlace_yandex) {
        this.listPlace_yandex = listPlace_yandex;
    }

    public void addElementlistPlace_yandex(ModelPoint point) {
        this.listPlace_yandex.add(point);
    }

    public ModelPoint getElementlistPlace_yandex(int index) {
        return this.listPlace_yandex.get(index);
    }

   public Map<Integer, PlacemarkMapObject> getListMarkerPlace_yandex() {
        return listMarkerPlace_yandex;
    }
   public void setListMarkerPlace_yandex(Map<Integer, PlacemarkMapObject> listMarkerPlace_yandex) {
        this.listMarkerPlace_yandex = listMarkerPlace_yandex;
    }

    public PlacemarkMapObject getElementListMarkerPlace_yandex(int idmarker) {
        return this.listMarkerPlace_yandex.get(idmarker);
    }

    public  String getorderId() {
        return orderId;
    }
    public  void setorderId(String order) {
        this.orderId=order ;
    }
    /////IP SERVICE/////
    public String getIp2() {
        return ip2;
    }

    public void setIp2(String ip2) {
        this.ip2 = ip2;
    }

    public String getId_route() {

        return id_route;

    }

    public void setId_route(String id_route) {

       this.id_route = id_route;

    }

    /**
     * Polls every 100 ms until ctx is set, and only set_isNewOrderActivity sets it. A call before
     * that blocks the calling thread. The flag is then read from the "UserInfo" preferences and is
     * false if it was never written.
     */
    public boolean get_isNewOrderActivity() {
        while (ctx == null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        boolean value = false;

        if (ctx != null) {
            SharedPreferences sPref = ctx.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            value = sPref.getBoolean("isNew_Activity", false);
        }
        return value;
    }

    /**
     * Keeps the given Context so that get_isNewOrderActivity can stop waiting and read the
     * preferences.
     */
    public void set_isNewOrderActivity(Context ctx, boolean isNewOrderActivity) {
        while (ctx == null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        this.ctx = ctx;
        // get_isNewOrderActivity reads the "isNew_Activity" preference, so the value is kept there too.
        this.isNewOrderActivity = isNewOrderActivity;
        // apply writes to disk in the background, but the in-memory preferences show the new value
        // at once, so an immediate read sees it.
        ctx.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit().putBoolean("isNew_Activity", isNewOrderActivity).apply();
    }

    boolean isNewOrderActivity = false;

    public boolean get_isCardpayEnable() {
        return isCardpayEnable;
    }

    public void set_isCardpayEnable(boolean payEnable) {
        this.isCardpayEnable = payEnable;
    }

    boolean isCardpayEnable = false;


    public boolean get_isOrderEnd() {
        return isOrderEnd;
    }

    public void set_isOrderEnd(boolean orderEnd) {
        this.isOrderEnd = orderEnd;
    }
    boolean isOrderEnd = false;

    public OrderActivity.ProposePrice get_ProposePrice() {
        return mProposePrice;
    }

    public void set_ProposePrice(OrderActivity.ProposePrice proposePrice) {
        this.mProposePrice = proposePrice;
    }
    public int get_New_dialog_type_pay() {
        return new_dialog_type_pay;
    }

    public void set_New_dialog_type_pay(int new_dialog_type_pay) {
        this.new_dialog_type_pay = new_dialog_type_pay;
    }
    int new_dialog_type_pay=0;
    public int get_Cartype() {
        return current_cartype_tariff;
    }

    public void set_Cartype(int cartype_tariff) {
        this.current_cartype_tariff = cartype_tariff;
    }
    int current_cartype_tariff;





    public int getSizeId_route() {

        return SizeIdRoute;

    }
    public void setSizeId_route(int route) {

        SizeIdRoute = route;

    }


    public void setPostJson(String json) {
        this.json = json;
    }

    public String getPostJson() {
        return json;
    }

    public int getId() {
        return _id;
    }

    public void setId(int id) {
        this._id = id;
    }

    public String getName() {
        return _name;
    }

    public String getCity() {
        return _city;
    }

    public void setCity(String city) {
        _city = city;
    }

    public String getCountry() {
        return _country;
    }

    public void setCountry(String country) {
        this._country = country;
    }

    public LatLng getLatLng() {
        return _latlng;
    }

    public void setLatLng(LatLng latlng) {
        this._latlng = latlng;
    }

    public String getPhoneFormat() {
        return _phoneFormat;
    }

    public void setPhoneFormat(String phoneFormat) {
        this._phoneFormat = phoneFormat;
    }

    public void setCurrency(String currency) {
        this._currency = currency;
    }

    public String getCurrency() {
        return _currency;
    }

    public void setCashless(boolean cashless) {
        this._cashless_payment = cashless;
    }

    public boolean getCashless() {
        return _cashless_payment;
    }

    public void setMeasure(int measure) {
        this._measure = measure;
    }

    /**
     * Needs a Context because _measure holds a resource id, not text.
     */
    public String getMeasure(Context ctx) {
        return ctx.getString(_measure);
    }

    /**
     * Delegates to the current tariffs object, which setTariffsList can replace.
     */
    public List<TaxiServiceTariffs.Tariff> getTariffsList() {
        return _tariffs.getTariffList();
    }

    public void setTariffsList(TaxiServiceTariffs tariffs) {
        this._tariffs = tariffs;
    }

    public String getCountryCode() {
        return _countryCode;
    }

    public void setCountryCode(String countryCode) {
        this._countryCode = countryCode;
    }

    public FormStatus getForm() {
        return _form;
    }

    public TaxiServiceSettings getSettings() {
        return _settings;
    }

    /**
     * Replaces the settings in memory, then saves their content values through a BaseHelper built
     * on the application context. The activity must not be null.
     */
    public void setSettings(TaxiServiceSettings settings, final Activity activity) {
        this._settings = settings;
        final BaseHelper baseHelper = new BaseHelper(activity.getApplicationContext());
        baseHelper.addSettings(_settings.getContentValues());
    }

    public String getProtocol() {
        return _protocol;
    }

    public void setProtocol(String protocol) {
        this._protocol = protocol;
    }

    public String getUrlString() {
        return getServiceUri().build().toString();
    }

    public String getUrlString(String path) {
        return getServiceUri(path).build().toString();
    }

    public String getPromoUri(final String promo) {
        // Always uses the http scheme, whatever _protocol holds. It appends promo and id_taxi as
        // query parameters, which Uri.Builder encodes; a service id of 7 yields id_taxi=7.
        return getServiceUri("/taxi/bonus/").scheme("http").appendQueryParameter("promo", promo).appendQueryParameter("id_taxi", String.valueOf(_id)).build().toString();
    }

    public Uri.Builder getServiceUri() {
        return new Uri.Builder().scheme(_protocol.replace("://", "").toLowerCase().trim()).encodedAuthority(_ip).encodedPath(_path);
    }

    public Uri.Builder getServiceUri(String p_path) {
        // Builds the URI the same way as getServiceUri(), but with the caller's path, which is
        // also inserted unchanged.
        return new Uri.Builder().scheme(_protocol.replace("://", "").toLowerCase().trim()).encodedAuthority(_ip).encodedPath(p_path);
    }

    public List<AddressPush> getTopOrders() {
        return _topOrders;
    }

    public void setTopOrders(List<AddressPush> _topOrders) {
        this._topOrders = _topOrders;
    }

    public List<AddressPush> getTopOrdersTo() {
        return _topOrdersTo;
    }

    public void setTopOrdersTo(List<AddressPush> _topOrdersTo) {
        this._topOrdersTo = _topOrdersTo;
    }

    /**
     * Holds for the shared instance as first created, since its id starts at 0 and its ip is
     * empty, until a service with both is copied in.
     */
    public boolean isEmpty() {
        return _id == 0 || _ip == null || _ip.isEmpty();
    }

    public String getCurrent_tariff() {
        return current_tariff;
    }

    public void setCurrent_tariff(String current_tariff) {
        this.current_tariff = current_tariff;
    }

    String current_tariff = "";

    @Override
    public String toString() {
        return "TaxiService{" +
                ", protocol='" + _protocol + '\'' +
                ", ip='" + _ip + '\'' +
                ", path='" + _path + '\'' +
                ", id=" + _id +
                ", countryCode='" + _countryCode + '\'' +
                ", name='" + _name + '\'' +
                ", city='" + _city + '\'' +
                ", country='" + _country + '\'' +
                ", latlang =" + _latlng +
                ", phoneFormat='" + _phoneFormat + '\'' +
                ", currency='" + _currency + '\'' +
                ", form=" + _form +
                ", settingsView=" + _settings +
                '}';
    }

    /**
     * Compares only the first letters of the two names after uppercasing, so "alpha" against
     * "Beta" gives 'A' - 'B' = -1. Names with the same first letter compare as equal.
     */
    @Override
    public int compareTo(TaxiService another) {
        return this._name.toUpperCase().charAt(0) - another.getName().toUpperCase().charAt(0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is what the Parcel constructor reads back; strings go through
     * writeString.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        writeString(dest, this.jsonSource);
        writeString(dest, this._protocol);
        writeString(dest, this._ip);
        writeString(dest, this._path);
        dest.writeInt(this._id);
        writeString(dest, this._countryCode);
        writeString(dest, this._name);
        writeString(dest, this._city);
        writeString(dest, this._country);
        dest.writeParcelable(this._latlng, flags);
        writeString(dest, this._phoneFormat);
        writeString(dest, this._currency);
        dest.writeByte(this._cashless_payment ? (byte) 1 : (byte) 0);
        dest.writeInt(this._measure);
        dest.writeParcelable(this._tariffs, flags);
        dest.writeParcelable(this._form, flags);
        dest.writeTypedList(this._topOrders);
        dest.writeTypedList(this._topOrdersTo);
        dest.writeParcelable(this._settings, flags);
    }

    /**
     * Reads a byte count, then that many bytes, and decodes them as UTF-8. A null written by
     * writeString comes back as an empty string.
     */
    private String readString(Parcel parcel) {
        final int length = parcel.readInt();
        final byte[] bytes = new byte[length];
        parcel.readByteArray(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Writes the UTF-8 byte count before the bytes so readString can size its buffer. A null
     * string is written as length 0 with an empty array.
     */
    private void writeString(Parcel parcel, String s) {
        if (s != null) {
            final byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            parcel.writeInt(bytes.length);
            parcel.writeByteArray(bytes);
        } else {
            parcel.writeInt(0);
            parcel.writeByteArray(new byte[]{});
        }
    }

    public String getCur_aucomp_text() {
        return cur_aucomp_text;
    }

    public void setCur_aucomp_text(String cur_aucomp_text) {
        this.cur_aucomp_text = cur_aucomp_text;
    }
    public String getJson_favorite() {
        return json_favorite;
    }

    public void setJson_favorite(String json_favorite) {
        this.json_favorite = json_favorite;
    }


    public String getGeouuid() {
        return geouuid;
    }

    public void setGeouuid(String geouuid) {
        this.geouuid = geouuid;
    }
    public void setEventNotifications(EventNotifications eventNotifications) {
        this.eventNotifications = eventNotifications;
    }
    public EventNotifications getEventNotifications() {
        return eventNotifications;
    }

    /**
     * Returns the first notification whose event id matches, or null if none matches or no
     * notifications are set.
     */
    public EventNotification getEvents(int id_event){
        EventNotification Event=null;
        if (eventNotifications != null) {
            for (int i = 0; i < eventNotifications.getEventNotifications().size(); i++){
                if (eventNotifications.getEventNotifications().get(i).getEventId()==id_event) {
                    Event = eventNotifications.getEventNotifications().get(i);
                    break;
                }
            }
               }
        return Event;
    }
    /**
     * Returns the notifications with the given event id that should be shown, using flags in the
     * "PERSISTANT_STORAGE_NAME" preferences. Each notification's flag key is "event_" plus its id,
     * and its date key is "event_data" plus its id. A missing date key reads as 0.
     */
    public List<EventNotification> getES(int id_event, Context ctx){
         List<EventNotification>  lEvent=new ArrayList<>();

        SharedPreferences sp = ctx.getSharedPreferences("PERSISTANT_STORAGE_NAME", Context.MODE_PRIVATE);
        String id_s = "";
        String date_s="";
        if (eventNotifications != null) {

            for (int i = 0; i < eventNotifications.getEventNotifications().size(); i++){
                if (eventNotifications.getEventNotifications().get(i).getEventId()==id_event) {
                    id_s="event_"+eventNotifications.getEventNotifications().get(i).getId();
                    date_s="event_data"+eventNotifications.getEventNotifications().get(i).getId();
                         // The default of true means a notification with no saved flag counts as
                         // shown and is added.
                         if (sp.getBoolean(id_s,true)==true){
                        lEvent.add(eventNotifications.getEventNotifications().get(i));
                           }else{
                           // an event that was hidden is shown again once its update date changes
                           if(sp.getLong(date_s, 0L)!=Utility.getDate(eventNotifications.getEventNotifications().get(i).getUpdatedAt())) {
                               lEvent.add(eventNotifications.getEventNotifications().get(i));
                               // Setting the flag back to true means later calls add this
                               // notification without comparing dates again.
                               SharedPreferences.Editor editor = sp.edit();
                               editor.putBoolean(id_s, true);
                               editor.apply();
                           }
                          }
                }
            }
        }
        return lEvent;
    }
    boolean isstart=true;

    public boolean isIsstart() {
        return isstart;
    }

    public void setIsstart(boolean st) {
        isstart=st;
    }



    public LatLng getCity_srvice() {
        return city_srvice;
    }

    public void setCity_srvice(LatLng city_srvice) {
        this.city_srvice = city_srvice;
    }
    public String getYandex_key(){

        return yandex_key;
    }
}
