/*
 * Builds an autocomplete geocoding request for a partly typed address, sends it through the
 * inherited getQuery, and turns the reply into AddressPush suggestions for an OnRequestListener.
 * The constructor picks the provider from the settings' map type and the TaxiService API level.
 * onParse repeats the same map type and API checks to choose the matching parser (Visicom, Google,
 * Yandex or Nominatim), while onError marks the request as timed out. Each parser reports once
 * through onSuccess with a list, or through onError with a ServerFails code. For "nothing found"
 * replies, makeMePlacePoint derives a fallback label from the typed and preview strings.
 */
package org.ta.easy.queries;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.map.MapType;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.queries.mapping.GoogleApi;
import org.ta.easy.queries.mapping.OpenStreetApi;
import org.ta.easy.queries.mapping.OpenStreetCustomApi;
import org.ta.easy.queries.mapping.OpenStreetPersonalApi;
import org.ta.easy.queries.mapping.VisicomApi;
import org.ta.easy.queries.mapping.YandexApi;
import org.ta.easy.utils.net.OkAsyncQuery;

// -- asynchronous task for incomplete address
public class IncompleteAddress extends OkAsyncQuery {

    /**
     * Receives every result of this request; where the code checks it for null first, a null
     * listener just means the result is dropped.
     */
    private final OnRequestListener mListener;
    private MapType mMapType;
    /**
     * Set by onError; once true, onParse reports HTTP_TIMEOUT whatever reply text arrives.
     */
    private boolean mTtimeOut = false;
    /**
     * Kept for the life of the request because makeMePlacePoint reads both of them again while
     * parsing, long after the URL was built.
     */
    private String mIncompleteQueryParam, mPreviewQueryParam;

    // param[0] - the typed query, param[1] - the preview string
    public IncompleteAddress(TaxiServiceSettings settings, final OnRequestListener listener, String... param) {
        // Stored before the settings check, so a listener exists even when no request is sent.
        mListener = listener;
        // The constructor needs at least two strings in param, otherwise param[1] throws. With
        // null settings it returns before reading them, so no request is sent and mMapType stays
        // null.
        if (settings != null) {
            mIncompleteQueryParam = param[0];
            mPreviewQueryParam = param[1];
            mMapType = settings.getMapType();
        } else return;

        // Each case builds exactly one URL and calls getQuery once. API thresholds differ per
        // case: YANDEX and GOOGLE_YANDEX switch to Visicom above 50, the GOOGLE and OSM variants
        // at 54 and up, and VISICOM always uses it. For example, at API 52 YANDEX goes to Visicom
        // while GOOGLE still goes to GoogleApi.
        switch (mMapType) {
            case YANDEX:
            case GOOGLE_YANDEX:
                String url_yan;
                // Up to API 50 the Yandex geocoder is asked; onParse uses the same "<= 50" test to
                // send the reply to jsonYandex.
                if (TaxiService.getInstance().getApi() <= 50) {
                    url_yan = new YandexApi(settings.getMapKey())
                            .setLanguage(null)
                            .getIncomplete(mIncompleteQueryParam);
                } else {
                    TaxiService service = TaxiService.getInstance();
                    Customer cust = Customer.getInstance();
                    // The Visicom request carries the service id, the customer's phone and code,
                    // and the service's current LatLng alongside the typed text.
                    url_yan = new VisicomApi(settings.getMapKey(),
                            service.getId(),
                            cust.getPhone(),
                            cust.getCode())
                            .getIncomplete(mIncompleteQueryParam, TaxiService.getInstance().getLatLng());
                }
                // getQuery runs the request asynchronously; the reply comes back in onParse, a
                // network failure in onError.
                getQuery(url_yan);
                break;
            case GOOGLE:
                String url;
                // From API 54 the Google map type is served by Visicom; below that, by GoogleApi,
                // whose JSON jsonGoogle reads.
                if (TaxiService.getInstance().getApi() >= 54) {
                    TaxiService service = TaxiService.getInstance();
                    Customer cust = Customer.getInstance();
                    url = new VisicomApi(settings.getMapKey(),
                            service.getId(),
                            cust.getPhone(),
                            cust.getCode())
                            .getIncomplete(mIncompleteQueryParam, TaxiService.getInstance().getLatLng());
                    getQuery(url);
                } else {
                    url = new GoogleApi(settings.getMapKey())
                            .setLanguage(null)
                            .getIncomplete(mIncompleteQueryParam);
                    getQuery(url);
                }
                break;
            case OSM:
                if (TaxiService.getInstance().getApi() >= 54) {
                    TaxiService service = TaxiService.getInstance();
                    Customer cust = Customer.getInstance();
                    url = new VisicomApi(settings.getMapKey(),
                            service.getId(),
                            cust.getPhone(),
                            cust.getCode())
                            .getIncomplete(mIncompleteQueryParam, TaxiService.getInstance().getLatLng());
                    getQuery(url);
                } else {
                    // Plain OSM uses OpenStreetApi with no base URL and its autocomplete call,
                    // whose reply is the JSON array that jsonNominatimMap expects.
                    url = new OpenStreetApi(null)
                            .setLanguage(null)
                            .getAutocomplete(mIncompleteQueryParam);
                    getQuery(url);
                }
                break;
            case OSMCUSTOMTILE:
                if (TaxiService.getInstance().getApi() >= 54) {
                    TaxiService service = TaxiService.getInstance();
                    Customer cust = Customer.getInstance();
                    url = new VisicomApi(settings.getMapKey(),
                            service.getId(),
                            cust.getPhone(),
                            cust.getCode())
                            .getIncomplete(mIncompleteQueryParam, TaxiService.getInstance().getLatLng());
                    getQuery(url);
                } else {
                    // The custom-tile variant queries a fixed Nominatim base URL instead of one
                    // taken from settings.
                    url = new OpenStreetCustomApi("http://geocode.example:8071/nominatim")
                            .setLanguage(null)
                            .getAutocomplete(mIncompleteQueryParam);
                    getQuery(url);
                }
                break;
            case OSMPERSONAL:
                if (TaxiService.getInstance().getApi() >= 54) {
                    TaxiService service = TaxiService.getInstance();
                    Customer cust = Customer.getInstance();
                    url = new VisicomApi(settings.getMapKey(),
                            service.getId(),
                            cust.getPhone(),
                            cust.getCode())
                            .getIncomplete(mIncompleteQueryParam, TaxiService.getInstance().getLatLng());
                    getQuery(url);
                } else {
                    // The personal variant takes its Nominatim base URL from
                    // settings.getMapGeocodeUrl().
                    url = new OpenStreetPersonalApi(settings.getMapGeocodeUrl())
                            .setLanguage(null)
                            .getAutocomplete(mIncompleteQueryParam);
                    getQuery(url);
                }
                break;
            case VISICOM:
                // VISICOM has no API check, so jsonVisicom is always its parser.
                TaxiService service = TaxiService.getInstance();
                Customer cust = Customer.getInstance();
                url = new VisicomApi(settings.getMapKey(),
                        service.getId(),
                        cust.getPhone(),
                        cust.getCode())
                        .getIncomplete(mIncompleteQueryParam, TaxiService.getInstance().getLatLng());
                getQuery(url);
                break;
        }
    }

    @Override
    protected void onParse(ResponseBody responseBody, String http_response,
                           String ext, int responseCode) {
        // A null reply is treated the same as a timeout; nothing is parsed in that case.
        if (mTtimeOut || http_response == null) {
            if (mListener != null) mListener.onError(ServerFails.HTTP_TIMEOUT, null);
            return;
        }

        // This switch must stay in step with the constructor. A changed threshold on one side only
        // would send a reply to a parser for another provider's format.
        switch (mMapType) {
            // YANDEX and GOOGLE_YANDEX replies come from YandexApi up to API 50, as the constructor
            // sent them, and from Visicom above that.
            case YANDEX:
            case GOOGLE_YANDEX:
                if (TaxiService.getInstance().getApi() <= 50) {
                    jsonYandex(http_response);
                } else jsonVisicom(http_response);
                break;
            case GOOGLE:
                // Same ">= 54" split as the constructor's GOOGLE case: Visicom JSON from 54 up,
                // Google JSON below.
                if (TaxiService.getInstance().getApi() >= 54) {
                    jsonVisicom(http_response);
                } else jsonGoogle(http_response);
                break;
            case OSM:
            case OSMCUSTOMTILE:
            case OSMPERSONAL:
                // All three OSM variants share one Nominatim parser below API 54, since they
                // differ only in base URL.
                if (TaxiService.getInstance().getApi() >= 54) {
                    jsonVisicom(http_response);
                } else jsonNominatimMap(http_response);
                break;
            case VISICOM:
                jsonVisicom(http_response);
                break;
        }
    }

    @Override
    public void onError(IOException e, int code) {
        // Setting the flag first makes any later onParse call report a timeout as well, instead of
        // parsing.
        mTtimeOut = true;
        if (mListener != null) mListener.onError(ServerFails.HTTP_TIMEOUT, null);
    }

    //////////////////////////////////////////////////////////////------VISICOM------//////////////////////////////////////////////////////////////

    private void jsonVisicom(String http_response) {
        // Filled by whichever branch below matches the API level and handed to onSuccess.
        List<AddressPush> adrsu_list = new ArrayList<>();
        // API 50 and up expects one "map_geocode" object and produces a single-item list. If that
        // key is absent, nothing was found, as in the GeoJSON branch below.
        if (TaxiService.getInstance().getApi() >= 50) {
            // Without a listener nothing is parsed at all in either branch.
            if (mListener != null) {
                try {
                    JSONObject jObj = new JSONObject(http_response);
                    if (jObj.has("map_geocode")) {
                        // The single map_geocode object becomes a one-element list.
                        adrsu_list.add(getParseFeatureVisicom(jObj.getJSONObject("map_geocode")));
                        mListener.onSuccess(adrsu_list);
                    } else mListener.onError(ServerFails.NONE, makeMePlacePoint());
                } catch (JSONException e) {
                    // Malformed JSON or a missing field in getParseFeatureVisicom ends here as
                    // SERVER_ERROR.
                    mListener.onError(ServerFails.SERVER_ERROR, null);
                }
            }
        } else {
            // Below API 50 the reply is GeoJSON: a FeatureCollection gives one address per
            // feature, a single Feature gives a one-element list. Any other "type" value reaches
            // neither callback.
            if (mListener != null) {
                try {
                    String type;
                    int length;
                    JSONObject jObj = new JSONObject(http_response);
                    if (jObj.has("type")) {
                        type = jObj.getString("type");
                        if (type.equals("FeatureCollection")) {
                            JSONArray features = jObj.getJSONArray("features");
                            length = features.length();
                            // Features are parsed in reply order; one bad feature throws and loses
                            // the whole list to SERVER_ERROR.
                            for (int i = 0; i < length; i++) {
                                jObj = features.getJSONObject(i);
                                adrsu_list.add(getParseFeatureVisicom(jObj));
                            }
                            mListener.onSuccess(adrsu_list);
                        } else if (type.equals("Feature")) {
                            adrsu_list.add(getParseFeatureVisicom(jObj));
                            mListener.onSuccess(adrsu_list);
                        }
                    } else {
                        //Json не получен, хороший знак)
                        mListener.onError(ServerFails.NONE, makeMePlacePoint());
                    }
                } catch (JSONException e) {
                    mListener.onError(ServerFails.SERVER_ERROR, null);
                }
            }
        }
    }

    /**
     * Turns one Visicom object into an AddressPush. Its layout depends on the API level: flat
     * city/street/home fields from 50 up, GeoJSON properties below. Data type 2 is the same value
     * every parser in this class sets.
     */
    private AddressPush getParseFeatureVisicom(JSONObject jObj) throws JSONException {
        AddressPush adrs = new AddressPush();
        adrs.setDataType(2);
        if (TaxiService.getInstance().getApi() >= 50) {
            // coords is converted to text and parsed again, so an embedded object and a JSON
            // string both end up as a JSONObject with lat and lng.
            String coordsStr = jObj.get("coords").toString();
            JSONObject latlngJson = new JSONObject(coordsStr);
            String lat = latlngJson.get("lat").toString();
            adrs.setLongitude(Double.parseDouble(latlngJson.get("lng").toString()));
            adrs.setLatitude(Double.parseDouble(lat));
            // The text "null" counts as missing. With no city the placeName fills the street and
            // city and house become a single space, so e.g. placeName "Central Station" shows as
            // the street.
            if (!jObj.getString("city").equals("null")) {
                adrs.setCity(jObj.getString("city"));
                if (!jObj.getString("street").equals("null")) {
                    adrs.setStreet(jObj.getString("street"));
                } else adrs.setStreet(" ");
                if (!jObj.getString("home").equals("null")) {
                    adrs.setHouse(jObj.getString("home"));
                } else adrs.setHouse(" ");
            } else {
                adrs.setCity(" ");
                adrs.setStreet(jObj.getString("placeName"));
                adrs.setHouse(" ");
            }
        } else {
            // GeoJSON coordinate order is [longitude, latitude], hence index 0 goes to longitude.
            JSONObject propertiesObj = jObj.getJSONObject("properties");
            JSONObject geometryObj = jObj.getJSONObject("geo_centroid");
            JSONArray latlngArr = geometryObj.getJSONArray("coordinates");
            adrs.setLongitude(latlngArr.getDouble(0));
            adrs.setLatitude(latlngArr.getDouble(1));
            // With no category, PARSE_FIELDS is reported here and an address holding only
            // coordinates is returned; the caller still adds it to its list.
            String categoriesStr = propertiesObj.getString("categories");
            if (categoriesStr == null || categoriesStr.isEmpty()) {
                mListener.onError(ServerFails.PARSE_FIELDS, null);
                return adrs;
            }
            // Streets and districts: street is "type name", e.g. type "st" and name "Main" give
            // "st Main". The point is the fallback from the typed text because there is no house.
            if (categoriesStr.equals("adr_street") || categoriesStr.equals("adm_district")) {
                //Населенный пункт/Улица
                if (!propertiesObj.isNull("settlement")) {
                    adrs.setCity(propertiesObj.getString("settlement"));
                }
                if (!propertiesObj.isNull("type")) {
                    adrs.setStreet(String.format("%s %s",
                            propertiesObj.getString("type"),
                            propertiesObj.getString("name")));
                }
                if (!propertiesObj.isNull("country")) {
                    adrs.setCountry(propertiesObj.getString("country"));
                }
                adrs.setPoint(makeMePlacePoint());
            } else if (categoriesStr.equals("adr_address")) {
                //Здание
                if (!propertiesObj.isNull("country")) {
                    adrs.setCountry(propertiesObj.getString("country"));
                }
                if (!propertiesObj.isNull("settlement")) {
                    adrs.setCity(propertiesObj.getString("settlement"));
                }
                if (!propertiesObj.isNull("street_type")) {
                    adrs.setStreet(String.format("%s %s",
                            propertiesObj.getString("street_type"),
                            propertiesObj.getString("street")));
                }
                if (!propertiesObj.isNull("name")) {
                    adrs.setHouse(propertiesObj.getString("name"));
                    adrs.setPoint(String.format("%s %s", propertiesObj.getString("street"), adrs.getHouse()));
                } else adrs.setPoint(propertiesObj.getString("street"));
            }
            else {
                //Что-то другое
                if (!propertiesObj.isNull("name"))
                    adrs.setPoint(propertiesObj.getString("name"));
                // The free-form address is split on a comma plus whitespace. For "Kyiv, Main St,
                // 5" that gives city "Kyiv", street "Main St", house "5". Missing parts leave
                // fields unset and a fourth part is ignored.
                if (!propertiesObj.isNull("address")) {
                    String addressStr = propertiesObj.getString("address");
                    String[] addressArr = addressStr.split(",\\s");
                    if (addressArr.length >= 1) adrs.setCity(addressArr[0]);
                    if (addressArr.length >= 2) adrs.setStreet(addressArr[1]);
                    if (addressArr.length >= 3) adrs.setHouse(addressArr[2]);
                }
            }
        }
        return adrs;
    }

    //////////////////////////////////////////////////////////////------GOOGLE------//////////////////////////////////////////////////////////////

    private void jsonGoogle(String json_raw) {
        // Google geocoder reply: one AddressPush per result, all sent together in one onSuccess.
        List<AddressPush> list = new ArrayList<>();

        try {
            JSONObject jsono = new JSONObject(json_raw);
            String json_status = jsono.getString("status");
            // ZERO_RESULTS is reported as nothing found, with the typed text as the point; any
            // other status as a server error.
            if (!json_status.equalsIgnoreCase("OK")) {
                if (mListener != null) {
                    if (json_status.equalsIgnoreCase("ZERO_RESULTS"))
                        mListener.onError(ServerFails.NONE, makeMePlacePoint());
                    else mListener.onError(ServerFails.SERVER_ERROR, null);
                }
                return;
            }

            JSONArray json_results_arr = jsono.getJSONArray("results");
            // Each result reads its own components in the loop. If the results array is empty,
            // this line throws and the listener gets SERVER_ERROR.
            JSONArray json_address_comp_arr =
                    json_results_arr.getJSONObject(0).getJSONArray("address_components");

            // The components array is re-read per result, so each address takes its city, street,
            // house and postcode from its own result.
            for (int k = 0; k < json_results_arr.length(); k++) {
                JSONObject json_result_obj = json_results_arr.getJSONObject(k);
                json_address_comp_arr = json_result_obj.getJSONArray("address_components");
                JSONObject json_geometry_obj = json_result_obj.getJSONObject("geometry");
                JSONObject json_location_obj = json_geometry_obj.getJSONObject("location");
                double google_lat = json_location_obj.getDouble("lat");
                double google_lng = json_location_obj.getDouble("lng");
                AddressPush adrs = new AddressPush();
                adrs.setDataType(2);
                // place_id is optional; when absent the field keeps AddressPush's default.
                if (!json_result_obj.isNull("place_id"))
                    adrs.setPlaceId(json_result_obj.getString("place_id"));
                // Google results get an empty one-line string and the typed-text fallback as
                // point. Name fields come from component type lookups below.
                adrs.setOneStr("");
                adrs.setPoint(makeMePlacePoint());
                // Missing component types give "" rather than null, so e.g. a result without
                // street_number has an empty house.
                adrs.setCity(find_name_from_google_json("locality", json_address_comp_arr));
                adrs.setStreet(find_name_from_google_json("route", json_address_comp_arr));
                adrs.setHouse(find_name_from_google_json("street_number", json_address_comp_arr));
                adrs.setPostalCode(find_name_from_google_json("postal_code", json_address_comp_arr));
                adrs.setLatitude(google_lat);
                adrs.setLongitude(google_lng);
                list.add(adrs);
            }

            // Sent only after every result parsed; one JSONException earlier gives SERVER_ERROR
            // instead of a partial list.
            if (mListener != null) mListener.onSuccess(list); //отослали ответ сервера

        } catch (JSONException e) {
            if (mListener != null) mListener.onError(ServerFails.SERVER_ERROR, null);
        }
    }

    //json парсер в стиле, поиск по значению
    public static String find_name_from_google_json(String type, JSONArray arr) {

        // Scans every component and keeps the long_name of the last one whose types include the
        // given type. For components A(types [route]) and B(types [route, x]), B's name is
        // returned. Returns "" when none match; entries missing long_name or types are printed and
        // skipped.
        String long_name = "";

        for (int i = 0; i < arr.length(); i++) {
            try {
                JSONObject jobject = arr.getJSONObject(i);
                String name = jobject.getString("long_name");
                JSONArray type_arr = jobject.getJSONArray("types");
                for (int j = 0; j < type_arr.length(); j++) {
                    if (type_arr.getString(j).equals(type)) {
                        long_name = name;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return long_name;
    }

    //////////////////////////////////////////////////////////////------YANDEX------//////////////////////////////////////////////////////////////

    private void jsonYandex(String http_response) {
        // Yandex geocoder reply: with no "response" object, neither callback is called.
        List<AddressPush> adrsu_list = new ArrayList<>();
        try {
            JSONArray item_list_arr;
            JSONObject jObj = new JSONObject(http_response);
            if (!jObj.isNull("response")) {
                AddressPush adrs = new AddressPush();
                adrs.setDataType(2);
                adrs.setOneStr("");
                adrs.setPoint(makeMePlacePoint());
                JSONObject jResp = jObj.getJSONObject("response");
                // featureMember is read with optJSONArray, so a missing or empty array becomes a
                // NONE error with the typed-text fallback as point.
                item_list_arr = jResp.getJSONObject("GeoObjectCollection").optJSONArray("featureMember");
                if (item_list_arr != null && item_list_arr.length() > 0) {
                    for (int i = 0; i < item_list_arr.length(); i++) {
                        JSONObject jObjGeo;
                        JSONObject jObjMeta;
                        JSONObject jGeoObj = item_list_arr.getJSONObject(i);
                        if (jGeoObj.has("GeoObject") && !jGeoObj.isNull("GeoObject")) {
                            jObjGeo = jGeoObj.getJSONObject("GeoObject");
                            // The assignments inside the condition walk metaDataProperty, then
                            // GeocoderMetaData. When the whole test passes, jObjMeta holds
                            // GeocoderMetaData, whose Address is read next.
                            if (jObjGeo.has("metaDataProperty") && !jObjGeo.isNull("metaDataProperty")
                                    && (jObjMeta = jObjGeo.getJSONObject("metaDataProperty")).has("GeocoderMetaData")
                                    && !jObjMeta.isNull("GeocoderMetaData")
                                    && (jObjMeta = jObjMeta.getJSONObject("GeocoderMetaData")).has("Address")
                                    && !jObjMeta.isNull("Address")) {
                                JSONArray jAddressArr = jObjMeta.getJSONObject("Address")
                                        .optJSONArray("Components");
                                adrs.setCountry(yandexAddressByKind(jAddressArr, "country"));
                                adrs.setCity(yandexAddressByKind(jAddressArr, "locality"));
                                String streetStr = yandexAddressByKind(jAddressArr, "street");
                                String houseStr = yandexAddressByKind(jAddressArr, "house");
                                // Empty street or house strings leave those fields as they are
                                // instead of writing "".
                                if (!streetStr.isEmpty()) {
                                    adrs.setStreet(streetStr);
                                }
                                if (!houseStr.isEmpty()) {
                                    adrs.setHouse(houseStr);
                                }
                            }
                            if (jObjGeo.has("Point") && !jObjGeo.isNull("Point")) {
                                // Yandex "pos" is "longitude latitude" separated by a space. For
                                // "30.52 50.45", latitude is 50.45 and longitude 30.52.
                                String[] pointsArr = jObjGeo.getJSONObject("Point").getString("pos").split(" ");
                                double lat = Double.parseDouble(pointsArr[1]);
                                double lng = Double.parseDouble(pointsArr[0]);
                                adrs.setLatitude(lat);
                                adrs.setLongitude(lng);
                            }
                            adrsu_list.add(adrs);
                            if (mListener != null) mListener.onSuccess(adrsu_list);
                        }
                    }
                } else
                    mListener.onError(ServerFails.NONE, makeMePlacePoint());
            }
        } catch (JSONException e) {
            // Any JSON error in the walk above becomes SERVER_ERROR, after the stack trace is
            // printed.
            e.printStackTrace();
            if (mListener != null) mListener.onError(ServerFails.SERVER_ERROR, null);
        }
    }

    /**
     * Получаем информацию по kind(адресу) из jsonyandex_address_arr массива
     */
    private String yandexAddressByKind(JSONArray yandexAddressArr, String kind) {
        // Returns the name of the first component whose kind matches, ignoring case, or "" if none
        // matches or the array is null (Components is read with optJSONArray).
        for (int i = 0; yandexAddressArr != null && i < yandexAddressArr.length(); i++) {
            try {
                JSONObject component = yandexAddressArr.getJSONObject(i);
                String name = component.getString("name");
                String kind_address = component.getString("kind");
                if (kind_address.equalsIgnoreCase(kind)) {
                    return name;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return "";
    }

    /**
     * ищем хоть что-то, в крайнем случае себя
     */
    private String makeMePlacePoint() {
        //Заголовок всегда будет пусть даже просто вводимый запрос без дополнительных данных
        if (mIncompleteQueryParam.contains(mPreviewQueryParam)
                && mIncompleteQueryParam.contains(", ")) {
            // Worked example: typed "Kyiv, Main 5" with preview "Kyiv" contains both the preview
            // and ", ". Only the text after the first comma is kept, giving "Main 5".
            return mIncompleteQueryParam.split(",\\s", 2)[1].trim();
        } else {
            // Otherwise the preview must contain ", ", and everything before it is taken as the
            // city and removed from the typed text. Preview "Kyiv, Ukraine" with typed "Kyiv Main"
            // gives "Main".
            final String city = mPreviewQueryParam.substring(0, mPreviewQueryParam.indexOf(", "));
            return mIncompleteQueryParam.replace(city, "").trim();
        }
    }

    //////////////////////////////////////////////////////////////------NOMINATIM------//////////////////////////////////////////////////////////////

    private void jsonNominatimMap(String http_response) {
        // Nominatim replies with a top-level JSON array; an empty array is reported as NONE with
        // the typed-text fallback.
        double lat, lon;
        List<AddressPush> adrsu_list = new ArrayList<>();
        try {
            JSONArray jArr = new JSONArray(http_response);
            if (jArr.length() > 0)
                for (int i = 0; i < jArr.length(); i++) {
                    AddressPush address = new AddressPush();
                    address.setDataType(2);
                    // Point starts as the typed-text fallback and may be replaced below by the
                    // type-named entry, then by namedetails, then by the city.
                    address.setPoint(makeMePlacePoint()); //если вообще ничего не сработает
                    JSONObject jObj = jArr.getJSONObject(i);
                    if (!jObj.isNull("place_id")) {
                        address.setPlaceId(jObj.optString("place_id", ""));
                    }
                    if (jObj.has("lat") && !jObj.isNull("lat")
                            && jObj.has("lon") && !jObj.isNull("lon")) {
                        // Nominatim sends coordinates as strings, so they are parsed. If either
                        // key is missing, both coordinates stay unset.
                        lat = Double.valueOf(jObj.optString("lat", "0"));
                        lon = Double.valueOf(jObj.optString("lon", "0"));
                        address.setLatitude(lat);
                        address.setLongitude(lon);
                    }
                    // The result's "type" also names a key in its address object. For example,
                    // type "cafe" with address.cafe set makes that name the point.
                    String typeExceptionStr = jObj.optString("type");
                    if (jObj.has("address") && !jObj.isNull("address")) {
                        JSONObject jAddress = jObj.getJSONObject("address");
                        String postcodeStr = jAddress.optString("postcode", "");
                        String countryStr = jAddress.optString("country", "");
                        address.setPostalCode(postcodeStr);
                        address.setCountry(countryStr);
                        if (typeExceptionStr != null && !typeExceptionStr.isEmpty() && jAddress.has(typeExceptionStr) && !jAddress.isNull(typeExceptionStr)) { //проверяем наличие вышеизвестной строки
                            address.setPoint(jAddress.optString(typeExceptionStr, ""));
                        }
                        // Settlement priority is city, then village, then town. A suburb (for a
                        // city) or county (for village and town) is appended, e.g. "Kyiv / Podil".
                        if (jAddress.has("city") && !jAddress.isNull("city")) {
                            String cityStr = jAddress.optString("city", "");
                            String suburbStr = jAddress.optString("suburb", "");
                            if (suburbStr != null && !suburbStr.isEmpty()) {
                                address.setCity(String.format("%s / %s", cityStr, suburbStr));
                            } else address.setCity(cityStr);
                        } else if (jAddress.has("village") && !jAddress.isNull("village")) {
                            String cityStr = jAddress.optString("village", "");
                            String suburbStr = jAddress.optString("county", "");
                            if (suburbStr != null && !suburbStr.isEmpty()) {
                                address.setCity(String.format("%s / %s", cityStr, suburbStr));
                            } else address.setCity(cityStr);
                        } else if (jAddress.has("town") && !jAddress.isNull("town")) {
                            String cityStr = jAddress.optString("town", "");
                            String suburbStr = jAddress.optString("county", "");
                            if (suburbStr != null && !suburbStr.isEmpty()) {
                                address.setCity(String.format("%s / %s", cityStr, suburbStr));
                            } else address.setCity(cityStr);
                        }
                        String roadStr = jAddress.optString("road", "");
                        String houseStr = jAddress.optString("house_number", "");
                        // The one-line form is "road, house" only when both exist, e.g. "Main St,
                        // 5"; otherwise the road alone, which may be "".
                        if (roadStr != null && !roadStr.isEmpty()
                                && houseStr != null && !houseStr.isEmpty()) {
                            address.setStreet(roadStr);
                            address.setHouse(houseStr);
                            address.setOneStr(String.format("%s, %s", roadStr, houseStr));
                        } else {
                            address.setStreet(roadStr);
                            address.setOneStr(roadStr);
                        }
                    }

                    // namedetails overrides any point chosen earlier, even with an empty name; the
                    // check below then falls back to the city.
                    if (jObj.has("namedetails") && !jObj.isNull("namedetails"))
                        address.setPoint(
                                jObj.getJSONObject("namedetails").optString("name", ""));

                    if (address.getPoint().isEmpty()) {
                        address.setPoint(address.getCity());
                    }
                    adrsu_list.add(address);
                }
            else {
                // Returning right after the NONE error keeps onSuccess from also firing with the
                // empty list.
                if (mListener != null) {
                    mListener.onError(ServerFails.NONE, makeMePlacePoint());
                    return;
                }
            }
            if (mListener != null) mListener.onSuccess(adrsu_list);

        } catch (JSONException e) {
            // A non-array reply or a bad entry gives SERVER_ERROR, and the addresses gathered so
            // far are dropped.
            if (mListener != null) mListener.onError(ServerFails.SERVER_ERROR, null);
        }
    }

    /**
     * onSuccess gets the parsed suggestions. onError gets a ServerFails code and either the
     * typed-text fallback point, for NONE, or null.
     */
    public interface OnRequestListener {
        void onSuccess(List<AddressPush> addresses);
        void onError(ServerFails error, String point);
    }
}
