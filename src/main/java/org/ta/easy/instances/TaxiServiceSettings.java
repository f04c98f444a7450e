package org.ta.easy.instances;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.map.MapType;

/**
 * Settings block of a taxi service, sent with the authorization reply: map provider and keys,
 * which features the service allows, and the address inputs it accepts. The source JSON is kept,
 * so the object is stored (settings table) and parcelled as that text and parsed again.
 */
public class TaxiServiceSettings implements Parcelable {

    /**
     * Row key in the settings table; at most 10 characters (CHAR(10)).
     */
    public static final String TYPE = "settings";

    /**
     * Android looks up this public static field by the name CREATOR to rebuild parcelled settings.
     */
    public final static Parcelable.Creator<TaxiServiceSettings> CREATOR = new Parcelable.Creator<TaxiServiceSettings>() {

        @Override
        public TaxiServiceSettings createFromParcel(Parcel source) {
            return new TaxiServiceSettings(source);
        }

        @Override
        public TaxiServiceSettings[] newArray(int size) {
            return new TaxiServiceSettings[size];
        }
    };

    private String jsonSource;

    /**
     * Google until a service sends its own map type; screens read getMapType().name() before the
     * authorization reply arrives.
     */
    private MapType _mapType = MapType.GOOGLE;
    private String _mapKey = "";
    private String _mapGeocodeUrl = "";
    /**
     * Kept when the service sends no "map_tiles".
     */
    private String map_tiles = "https://tile.osmand.net/hd/{z}/{x}/{y}.png";
    private boolean _serviceAutoComplete;
    private boolean _serviceAllowPlacesOnMap;
    private boolean _showCarsOnMap;
    private boolean _showDriverPhone;
    private boolean _useDriverRate;
    private boolean _useBonusSystem;
    private boolean _cardPayEnable;
    private boolean _requireEndAddress;
    private boolean _useAdvancedOrder;
    private boolean _tariffsDialogNeedOpen;
    private boolean _useHandAddressPriority;
    private boolean _privacyPolicyAgree;
    /**
     * Car type code of the default tariff; -1 means none, so the first tariff is taken.
     */
    private int _tariffDefault = -1;
    private int _idPaymentSys;
    private boolean allow_input_building;
    private boolean allow_input_entrance;
    private boolean allow_input_apartment;

    public TaxiServiceSettings() {
        // The source becomes "{}", so storing or parcelling it keeps every default.
        this(new JSONObject());
    }

    public TaxiServiceSettings(JSONObject item) {
        this.jsonSource = item.toString();
        try {
            // The current value is the fallback, so a missing key keeps GOOGLE; trim and upper
            // case let " osm " match a constant named OSM.
            _mapType = MapType.valueOf(item.optString("map_type", _mapType.name()).trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            // An unknown provider name keeps the Google default.
        }
        // Field initializers run before this body, so each fallback is the starting value declared
        // above.
        _mapKey = item.optString("map_key", _mapKey);
        _mapGeocodeUrl = item.optString("map_geocode_url", _mapGeocodeUrl);
        map_tiles = item.optString("map_tiles", map_tiles);
        // optBoolean gives false for a missing key, so a feature stays off unless the service
        // turns it on.
        _serviceAutoComplete = item.optBoolean("service_autocomplete");
        _serviceAllowPlacesOnMap = item.optBoolean("service_allow_places_on_map");
        _showCarsOnMap = item.optBoolean("show_cars_on_map");
        _showDriverPhone = item.optBoolean("show_driver_phone");
        _useDriverRate = item.optBoolean("use_driver_rate");
        _useBonusSystem = item.optBoolean("use_bonus_system");
        _cardPayEnable = item.optBoolean("card_pay_enable");
        _requireEndAddress = item.optBoolean("require_end_address");
        _useAdvancedOrder = item.optBoolean("use_advanced_order");
        _tariffsDialogNeedOpen = item.optBoolean("tariffs_dialog_need_open");
        _useHandAddressPriority = item.optBoolean("use_hand_address_priority");
        _privacyPolicyAgree = item.optBoolean("privacy_policy_agree");
        // A missing key keeps -1.
        _tariffDefault = item.optInt("tariff_default", _tariffDefault);
        // A missing key gives 0.
        _idPaymentSys = item.optInt("id_payment_sys");
        allow_input_building = item.optBoolean("allow_input_building");
        allow_input_entrance = item.optBoolean("allow_input_entrance");
        allow_input_apartment = item.optBoolean("allow_input_apartment");
    }

    /**
     * From the JSON text stored by getContentValues ("title" column). Null or unreadable text
     * gives the default settings.
     */
    public TaxiServiceSettings(String json) {
        this(parse(json));
    }

    protected TaxiServiceSettings(Parcel in) {
        // The argument is read before delegating, so every field is rebuilt from the parcelled
        // JSON alone.
        this(readString(in));
    }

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

    public MapType getMapType() {
        return _mapType;
    }

    public String getMapKey() {
        return _mapKey;
    }

    /**
     * Base URL of the service's own Nominatim, used by the OSMPERSONAL map type.
     */
    public String getMapGeocodeUrl() {
        return _mapGeocodeUrl;
    }

    /**
     * Tile URL template with {z}, {x} and {y}, used by the custom-tile map.
     */
    public String getMap_tiles() {
        return map_tiles;
    }

    /**
     * True: autocomplete and nearest places come from the taxi server, whatever the map type.
     */
    public boolean isServiceAutoComplete() {
        return _serviceAutoComplete;
    }

    public boolean isServiceAllowPlacesOnMap() {
        return _serviceAllowPlacesOnMap;
    }

    public boolean isShowCarsOnMap() {
        return _showCarsOnMap;
    }

    public boolean isShowDriverPhone() {
        return _showDriverPhone;
    }

    public boolean isUseDriverRate() {
        return _useDriverRate;
    }

    public boolean isUseBonusSystem() {
        return _useBonusSystem;
    }

    public boolean isCardPayEnable() {
        return _cardPayEnable;
    }

    public boolean isRequireEndAddress() {
        return _requireEndAddress;
    }

    public boolean isUseAdvancedOrder() {
        return _useAdvancedOrder;
    }

    public boolean isTariffsDialogNeedOpen() {
        return _tariffsDialogNeedOpen;
    }

    /**
     * True: the address text the rider typed takes priority over the geocoded parts.
     */
    public boolean isUseHandAddressPriority() {
        return _useHandAddressPriority;
    }

    /**
     * Whether the server has recorded that this rider agreed to the privacy policy.
     */
    public boolean getPrivacyPolicyAgree() {
        return _privacyPolicyAgree;
    }

    public int getTariffDefault() {
        return _tariffDefault;
    }

    public int getIdPaymentSys() {
        return _idPaymentSys;
    }

    public boolean isallow_input_building() {
        return allow_input_building;
    }

    public boolean isallow_input_entrance() {
        return allow_input_entrance;
    }

    public boolean isallow_input_apartment() {
        return allow_input_apartment;
    }

    @Override
    public String toString() {
        return "TaxiServiceSettings{" + jsonSource + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the source JSON is written; the Parcel constructor parses it again.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Changes to fields cannot reach the parcel; only jsonSource travels.
        writeString(dest, jsonSource);
    }

    private static String readString(Parcel parcel) {
        // Same format as Order: a UTF-8 byte length, then the byte array with its own length.
        byte[] b = new byte[parcel.readInt()];
        parcel.readByteArray(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static void writeString(Parcel parcel, String str) {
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
