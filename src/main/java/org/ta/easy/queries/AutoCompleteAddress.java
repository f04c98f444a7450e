/*
 * Turns a typed address fragment into a list of AddressPush suggestions. The constructor picks one
 * autocomplete URL from the service settings, the map type and the level reported by
 * TaxiService.getApi(), then hands it to the inherited getQuery. The response comes back in
 * onParse, which runs the same branching again to choose the parser that matches that URL's reply
 * format. mType and mServicePlaces are written once in the constructor and read in onParse, so the
 * request and the parser always agree. Each parser ends in at most one onSuccess or onError call
 * on the listener, apart from the field checks inside ParseFeature.
 */
package org.ta.easy.queries;

import android.net.Uri;
import android.util.Log;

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
import org.ta.easy.utils.net.OkAsyncQuery;

public class AutoCompleteAddress extends OkAsyncQuery{

    /**
     * Callback for the outcome. Some parsers deliver an empty list through onSuccess, while others
     * report ZERO_RESULTS, so a receiver must handle both.
     */
    public interface OnAutoCompleteListener {
        public void onSuccess(List<AddressPush> address);

        public void onError(ServerFails code);
    }

    /**
     * May be null; the guarded callbacks below then send nothing.
     */
    private final OnAutoCompleteListener mListener;
    /**
     * Written only when the constructor's guard passes. onParse switches on it, so one map type
     * chooses both the URL builder and the parser.
     */
    private MapType mType;
    /**
     * Set by onError so that a later onParse for the same request reports HTTP_TIMEOUT instead of
     * parsing.
     */
    private boolean mTimeOut =false;
    /**
     * When true, the taxi-service autocomplete command is sent whatever the map type is, and
     * onParse reads the reply with jsonTaxiService.
     */
    private boolean mServicePlaces = false;

    /**
     * Needs a TaxiService instance, non-null settings and a non-empty city. If any is missing, no
     * URL is built and getQuery is not called, so this object sends the listener nothing.
     */
    public AutoCompleteAddress(String city, TaxiServiceSettings settings, OnAutoCompleteListener listener) {
        super();
        mListener = listener;
        TaxiService aSys = TaxiService.getInstance();
        Log.e("fldsfl32ffs","1 "+city);
        if (aSys != null && settings != null && city != null && !city.isEmpty()) {
            mType = settings.getMapType();

            Log.e("fldsfl32ffs","query "+city);
            mServicePlaces = settings.isServiceAutoComplete();
            String url = "";

            // The service's own autocomplete takes precedence over every map type.
            if(mServicePlaces) {
                url = requestTaxiService(aSys, city);
                getQuery(url);
            }
            else {
                // Each case picks a URL builder by map type and by getApi(). VisicomApi also takes
                // the taxi id, the customer's phone and code, and the position from getLatLng. It
                // is used at level 54 or above for the GOOGLE and OSM variants, at 50 or above for
                // the YANDEX variants, and always for VISICOM.
                switch (mType) {
                    case GOOGLE:
                        if (TaxiService.getInstance().getApi() >= 54) {
                            VisicomApi visicomApi = new VisicomApi(settings.getMapKey(), aSys.getId(), Customer.getInstance().getPhone(), Customer.getInstance().getCode());
                            url = visicomApi.getAutocomplete(city, TaxiService.getInstance().getLatLng());
                        }else{
                            GoogleApi googleApi = new GoogleApi(settings.getMapKey());
                            googleApi.setLanguage(null);
                            url = googleApi.getAutocomplete(city);
                        }
                        getQuery(url);
                        break;
                    case OSM:
                        // OSM, OSMPERSONAL and OSMCUSTOMTILE differ only in the geocoder base
                        // their builder is given. onParse reads all three with the same parser.
                        if (TaxiService.getInstance().getApi() >= 54) {
                            VisicomApi visicomApi = new VisicomApi(settings.getMapKey(), aSys.getId(), Customer.getInstance().getPhone(), Customer.getInstance().getCode());
                            url = visicomApi.getAutocomplete(city, TaxiService.getInstance().getLatLng());
                        }else{
                            OpenStreetApi osmApi = new OpenStreetApi(null);
                            osmApi.setLanguage(null);
                            url = osmApi.getAutocomplete(city);
                        }

                        getQuery(url);
                        break;
                    case OSMPERSONAL:
                        if (TaxiService.getInstance().getApi() >= 54) {
                            VisicomApi apiGeocod = new VisicomApi(settings.getMapKey(), aSys.getId(), Customer.getInstance().getPhone(), Customer.getInstance().getCode());
                            url = apiGeocod.getAutocomplete(city, TaxiService.getInstance().getLatLng());
                        }else {
                            OpenStreetPersonalApi apiGeocod = new OpenStreetPersonalApi(settings.getMapGeocodeUrl());
                            apiGeocod.setLanguage(null);
                            url = apiGeocod.getAutocomplete(city);
                        }

                        getQuery(url);
                        break;
                    case OSMCUSTOMTILE:
                        if (TaxiService.getInstance().getApi() >= 54) {
                            VisicomApi apiGeocodtl = new VisicomApi(settings.getMapKey(), aSys.getId(), Customer.getInstance().getPhone(), Customer.getInstance().getCode());
                            url = apiGeocodtl.getAutocomplete(city, TaxiService.getInstance().getLatLng());
                        }else {
                            OpenStreetCustomApi apiGeocodtl = new OpenStreetCustomApi("http://geocode.example:8077/nominatim/");
                            apiGeocodtl.setLanguage(null);
                            url = apiGeocodtl.getAutocomplete(city);
                        }

                        getQuery(url);
                        break;
                    // Below level 50, YANDEX and GOOGLE_YANDEX send the taxi-service command
                    // rather than a map query. onParse therefore parses their replies with
                    // jsonTaxiService, using the same threshold.
                    case YANDEX:
                        if (TaxiService.getInstance().getApi() >= 50) {
                            VisicomApi visicomApi = new VisicomApi(settings.getMapKey(), aSys.getId(), Customer.getInstance().getPhone(), Customer.getInstance().getCode());
                            url = visicomApi.getAutocomplete(city, TaxiService.getInstance().getLatLng());
                            getQuery(url);
                        }else
                            getQuery(requestTaxiService(aSys, city));

                        break;
                    case GOOGLE_YANDEX:
                        if (TaxiService.getInstance().getApi() >= 50) {
                            VisicomApi visicomApi = new VisicomApi(settings.getMapKey(), aSys.getId(), Customer.getInstance().getPhone(), Customer.getInstance().getCode());
                            url = visicomApi.getAutocomplete(city, TaxiService.getInstance().getLatLng());
                            getQuery(url);
                        }else
                            getQuery(requestTaxiService(aSys, city));
                        break;

                    // VISICOM does not depend on the API level, so onParse always uses jsonVisicom
                    // for it.
                    case VISICOM:
                        VisicomApi visicomApi = new VisicomApi(settings.getMapKey(), aSys.getId(), Customer.getInstance().getPhone(), Customer.getInstance().getCode());
                        url = visicomApi.getAutocomplete(city,TaxiService.getInstance().getLatLng());

                        getQuery(url);
                        break;
                }
            }

            }
    }

    /**
     * Builds the service's autocomplete command on the base URI from getServiceUri. Uri.Builder
     * percent-encodes each value, so an input of "Main St, 5" is sent as input=Main%20St%2C%205.
     * The customer code and phone and the taxi id go along with it.
     */
    private String requestTaxiService(TaxiService aSys, String city) {
        int indexS = city.indexOf(',');

        Uri.Builder builder = aSys.getServiceUri();
        return builder
                .appendQueryParameter("command", "autocomplete")
                .appendQueryParameter("input", city)
                .appendQueryParameter("code", Customer.getInstance().getCode())
                .appendQueryParameter("phone", Customer.getInstance().getPhone())
                .appendQueryParameter("id_taxi", String.valueOf(aSys.getId()))
                .build().toString();
    }

    /**
     * Only the body text in http_response is read; response_data, ext and code are ignored. The
     * branches mirror the constructor's, so each URL's reply reaches the parser for its format.
     */
    @Override
    protected void onParse(ResponseBody response_data, String http_response, String ext, int code) {

        // This check runs before any parsing: a request already failed through onError, or one
        // with no body, is reported as HTTP_TIMEOUT.
        if (mTimeOut || http_response == null) {
            if (mListener != null)
                mListener.onError(ServerFails.HTTP_TIMEOUT);
            return;
        }

        if(mServicePlaces )
            jsonTaxiService(http_response);
        else {
            // With no map type stored, the constructor sent nothing; otherwise the same getApi()
            // thresholds as the request apply here: 54 for GOOGLE and the OSM variants, 50 for the
            // YANDEX variants.
            switch (mType) {
                case GOOGLE:
                    if (TaxiService.getInstance().getApi() >= 54)
                        jsonVisicom(http_response);
                    else
                        jsonGoogle(http_response);
                    break;
                // Below level 54, the three OSM variants share one parser that expects a top-level
                // JSON array.
                case OSM:
                case OSMCUSTOMTILE:
                case OSMPERSONAL:
                    if (TaxiService.getInstance().getApi() >= 54)
                        jsonVisicom(http_response);
                    else
                        jsonNominatimMap(http_response);

                    break;
            case YANDEX:
            case GOOGLE_YANDEX:
                if (TaxiService.getInstance().getApi() >= 50)
                    jsonVisicom(http_response);
                else
                    jsonTaxiService(http_response);
                break;
                case VISICOM:
                    jsonVisicom(http_response);
                    break;
            }
        }
    }

    /**
     * Reports SERVER_ERROR at once and sets mTimeOut. If onParse still runs afterwards, it only
     * reports HTTP_TIMEOUT and does not parse.
     */
    @Override
    public void onError(IOException e, int code) {
        mTimeOut = true;
        if (mListener != null)
            mListener.onError(ServerFails.SERVER_ERROR);
    }

    /**
     * Reads two reply layouts, chosen by getApi() at 50. At 50 or above the reply is an object
     * whose "map_search" array holds flat records; below that it is a GeoJSON-style Feature or
     * FeatureCollection. Each element goes through ParseFeature, which checks the same threshold
     * to read the matching fields.
     */
    private void jsonVisicom(String http_response) {
        if (TaxiService.getInstance().getApi() >= 50) {
            List<AddressPush> addresses = new ArrayList<>();
            try {
                JSONObject jObj = new JSONObject(http_response);
                // With no listener, nothing beyond the top-level object is parsed.
                if (mListener != null) {
                    // A missing "map_search" key gives NONE, while an empty array still gives
                    // onSuccess with an empty list.
                    if (jObj.has("map_search")) {
                        JSONArray jsonFeaturesArr = jObj.getJSONArray("map_search");
                        for (int i = 0; i < jsonFeaturesArr.length(); i++) {
                            addresses.add(ParseFeature(jsonFeaturesArr.getJSONObject(i)));
                        }
                        mListener.onSuccess(addresses);
                    } else {
                        mListener.onError(ServerFails.NONE);
                    }

                }
            } catch (JSONException e) {
                if (mListener != null)
                    mListener.onError(ServerFails.SERVER_ERROR);
            }


        } else {
            List<AddressPush> addresses = new ArrayList<>();
            try {
                JSONObject jObj = new JSONObject(http_response);
                if (mListener != null) {
                    if (jObj.has("type")) {
                        String typeResponse = jObj.getString("type");

                        if (typeResponse.equals("FeatureCollection")) {
                            JSONArray jsonFeaturesArr = jObj.getJSONArray("features");
                            for (int i = 0; i < jsonFeaturesArr.length(); i++) {
                                addresses.add(ParseFeature(jsonFeaturesArr.getJSONObject(i)));
                            }
                            mListener.onSuccess(addresses);
                        } else if (typeResponse.equals("Feature")) {
                            addresses.add(ParseFeature(jObj));
                            mListener.onSuccess(addresses);
                        }
                    } else {
                        mListener.onError(ServerFails.NONE);
                    }

                }
            } catch (JSONException e) {
                if (mListener != null)
                    mListener.onError(ServerFails.SERVER_ERROR);
            }
        }
    }
    /**
     * Builds one suggestion with data type 2, the same value every parser here uses. At level 50
     * or above it reads a flat record with coords, city, street, home and placeName. Below that it
     * reads a GeoJSON feature with properties and geo_centroid.
     */
    private AddressPush ParseFeature(JSONObject jObj) throws JSONException {
        AddressPush address = new AddressPush();
        address.setDataType(2);

        if (TaxiService.getInstance().getApi() >= 50) {
            // coords may be a nested object or a string holding JSON text; both become text and
            // are parsed again. Lat and lng may be numbers or numeric strings, so
            // {"lat":"50.45","lng":30.52} gives latitude 50.45 and longitude 30.52.
            String coords = jObj.get("coords").toString();
            // The address is returned with only its data type set, and the caller still adds it to
            // the list.
            if (coords == null || coords.isEmpty()) {
                mListener.onError(ServerFails.PARSE_FIELDS);
                return address;
            }

            JSONObject coordinates = new JSONObject(coords);
            double latC = Double.parseDouble(coordinates.get("lat").toString());
            double lngC = Double.parseDouble(coordinates.get("lng").toString());
            address.setLongitude(lngC);
            address.setLatitude(latC);

            // getString turns a JSON null into the text "null", so the comparison catches null
            // values. Missing street or house become a single space. A record with no city is
            // treated as a named place: placeName is stored, city and house are set to a space,
            // and street is not set.
            if (!jObj.getString("city").equals("null")) {
                address.setCity(jObj.getString("city"));
                if (!jObj.getString("street").equals("null"))
                    address.setStreet(jObj.getString("street"));
                else
                    address.setStreet(" ");

                if (!jObj.getString("home").equals("null"))
                    address.setHouse(jObj.getString("home"));
                else
                    address.setHouse(" ");

            } else {
                address.setCity(" ");
                address.set_PlaceName(jObj.getString("placeName"));
                address.setHouse(" ");

            }


        } else {
            // GeoJSON order is longitude then latitude: coordinates [30.52, 50.45] give longitude
            // 30.52 and latitude 50.45.
            JSONObject properties = jObj.getJSONObject("properties");
            JSONObject geoCentroid = jObj.getJSONObject("geo_centroid");
            JSONArray coordinates = geoCentroid.getJSONArray("coordinates");
            address.setLongitude(coordinates.getDouble(0));
            address.setLatitude(coordinates.getDouble(1));

            String categories = properties.getString("categories");
            if (categories == null || categories.isEmpty()) {
                mListener.onError(ServerFails.PARSE_FIELDS);
                return address;
            }
            // Streets and districts store the street as "type name", so type "st" and name "Main"
            // give "st Main". The point copies that street. Without a type, the street is left
            // unset.
            if (categories.equals("adr_street") || categories.equals("adm_district")) {
                if (!properties.isNull("country"))
                    address.setCountry(properties.getString("country"));

                if (!properties.isNull("settlement"))
                    address.setCity(properties.getString("settlement"));

                if (!properties.isNull("type"))
                    address.setStreet(String.format("%s %s", properties.getString("type"), properties.getString("name")));

                address.setPoint(address.getStreet());
                return address;
            }


            // For a building address, the street is "street_type street" and the house comes from
            // name. The point joins street and house, so street "Main" and name "5" give "Main 5";
            // with no name, the point is the bare street.
            if (categories.equals("adr_address")) {
                if (!properties.isNull("country"))
                    address.setCountry(properties.getString("country"));

                if (!properties.isNull("settlement"))
                    address.setCity(properties.getString("settlement"));

                if (!properties.isNull("street_type"))
                    address.setStreet(String.format("%s %s", properties.getString("street_type"), properties.getString("street")));

                if (!properties.isNull("name")) {
                    address.setHouse(properties.getString("name"));
                    address.setPoint(String.format("%s %s", properties.getString("street"), address.getHouse()));
                } else {
                    address.setPoint(properties.getString("street"));
                }

                return address;
            }


            if (categories.equals("adr_street") || categories.equals("adr_address") || categories.equals("adm_district")) {

            } else {
                // Any other category is a named place. The name becomes the point, and the address
                // text is split on a comma followed by whitespace to fill city, street and house
                // by position. "Kyiv, Main St, 5" gives city Kyiv, street Main St and house 5;
                // parts after the third are dropped.
                if (!properties.isNull("name"))
                    address.setPoint(properties.getString("name"));

                if (!properties.isNull("address")) {
                    String[] fullAddress = properties.getString("address").split(",\\s");
                    if (fullAddress.length >= 1)
                        address.setCity(fullAddress[0].trim());

                    if (fullAddress.length >= 2)
                        address.setStreet(fullAddress[1].trim());

                    if (fullAddress.length >= 3)
                        address.setHouse(fullAddress[2].trim());

                }
            }
        }

        return address;
    }
    /**
     * The "status" field decides the outcome: ZERO_RESULTS maps to ZERO_RESULTS, OK builds the
     * list, and any other status becomes SERVER_ERROR.
     */
    private void jsonGoogle(String http_response) {
        try {
            JSONObject object = new JSONObject(http_response);
            String status = object.getString("status");
            if (status.equals("ZERO_RESULTS")) {
                mListener.onError(ServerFails.ZERO_RESULTS);
            } else if (status.equals("OK")) {
                List<AddressPush> addresses = new ArrayList<>();
                JSONArray predictions = object.getJSONArray("predictions");

                for (int i = 0; i < predictions.length(); ++i) {
                    AddressPush address = new AddressPush();
                    address.setDataType(2);

                    JSONObject pred = predictions.getJSONObject(i);
                    // place_id is optional and is stored only when present and not null.
                    if(!pred.isNull("place_id")){
                        String placeId = pred.getString("place_id");
                        address.setPlaceId(placeId);
                    }

                    // A prediction counts as a house when its types include premise, subpremise or
                    // establishment, compared without regard to case.
                    JSONArray array = pred.getJSONArray("types");

                    boolean isHouse = false;
                    for (int j = 0; j < array.length(); j++) {
                        String name = array.getString(j);
                        if (name.equalsIgnoreCase("premise") || name.equalsIgnoreCase("subpremise") || name.equalsIgnoreCase("establishment")) {
                            isHouse = true;
                            break;
                        }
                    }

                    JSONObject structured_formatting = pred.getJSONObject("structured_formatting");

                    array = pred.getJSONArray("terms");

                    // For non-house predictions, main_text goes to oneStr and secondary_text goes
                    // to street.
                    if (!isHouse) {
                        if (structured_formatting.has("main_text") && !structured_formatting.isNull("main_text")) {
                            address.setOneStr(structured_formatting.getString("main_text"));
                        }

                        if (structured_formatting.has("secondary_text") && !structured_formatting.isNull("secondary_text")) {
                            address.setStreet(structured_formatting.getString("secondary_text"));
                        }
                    } else {
                        // House predictions are built from terms by position. With terms
                        // ["5","Main St","Kyiv","Region","Country"], term 0 sets oneStr "5", term
                        // 1 prepends to give "Main St, 5", and terms 2 to 4 give street "Kyiv,
                        // Region, Country". Terms after the fifth are ignored.
                        for (int j = 0; j < array.length(); j++) {
                            JSONObject term = array.getJSONObject(j);
                            switch (j) {
                                case 0:
                                    address.setOneStr((term.getString("value")));
                                    break;
                                case 1:
                                    address.setOneStr(String.format("%s, %s", term.getString("value"), address.getOneStr()));
                                    break;
                                case 2:
                                    address.setStreet(term.getString("value"));
                                    break;

                                case 3:
                                    address.setStreet(String.format("%s, %s", address.getStreet(), term.getString("value")));
                                    break;
                                case 4:
                                    address.setStreet(String.format("%s, %s", address.getStreet(), term.getString("value")));
                                    break;
                            }
                        }
                    }
                    addresses.add(address);
                }

                if (mListener != null)
                    mListener.onSuccess(addresses);
            } else { // Server internal error
                mListener.onError(ServerFails.SERVER_ERROR);
            }
        } catch (JSONException e) {
            if (mListener != null)
                mListener.onError(ServerFails.SERVER_ERROR);
        }
    }

    private void jsonYandex(String http_response) {
        List<AddressPush> addresses = new ArrayList<>();
        try {
            JSONObject jObj = new JSONObject(http_response);
            if (!jObj.getString("type").equals("FeatureCollection")) {
                mListener.onError(ServerFails.ZERO_RESULTS);
                return;
            }
            JSONArray jsonFeatureArray = jObj.getJSONArray("features");
            if (jsonFeatureArray != null && jsonFeatureArray.length() > 0) {
                for (int i = 0; i < jsonFeatureArray.length(); i++) {
                    AddressPush address = new AddressPush();
                    address.setDataType(2);

                    JSONObject featureItem = jsonFeatureArray.getJSONObject(i);

                    if (featureItem.has("properties") && !featureItem.isNull("properties")) {
                        JSONObject properties = featureItem.getJSONObject("properties");
                        address.setStreet(properties.optString("name"));
                        address.setOneStr(properties.optString("description"));
                    }
                    if (featureItem.has("geometry") && !featureItem.isNull("geometry")) {
                        JSONObject geometry = featureItem.getJSONObject("geometry");
                        JSONArray coordinates = geometry.getJSONArray("coordinates");
                        double lng = coordinates.optDouble(0, 0);
                        double lat = coordinates.optDouble(1, 0);
                        address.setLongitude(lng);
                        address.setLatitude(lat);
                    }
                    addresses.add(address);
                }
                if (mListener != null)
                    mListener.onSuccess(addresses);
            }
        } catch (JSONException e) {
            if (mListener != null)
                mListener.onError(ServerFails.SERVER_ERROR);
        }
    }

    /**
     * Expects a top-level JSON array. An empty array reports ZERO_RESULTS; otherwise each element
     * becomes one suggestion, and the whole list goes to onSuccess.
     */
    private void jsonNominatimMap(String http_response) {
        List<AddressPush> addresses = new ArrayList<>();
        try {
            JSONArray jCoordinate = new JSONArray(http_response);
            if (jCoordinate.length() > 0) {
                for (int i = 0; i < jCoordinate.length(); i++) {
                    AddressPush address = new AddressPush();
                    address.setDataType(2);

                    JSONObject jsonObje = jCoordinate.getJSONObject(i);
                    if (!jsonObje.isNull("place_id"))
                        address.setPlaceId(jsonObje.optString("place_id", ""));

                    // lat and lon arrive as text and are parsed with Double.valueOf. Coordinates
                    // are set only when both are present and not null.
                    if (jsonObje.has("lat") && !jsonObje.isNull("lat") && jsonObje.has("lon") && !jsonObje.isNull("lon")) {
                        double lat = Double.valueOf(jsonObje.optString("lat", "0"));
                        double lng = Double.valueOf(jsonObje.optString("lon", "0"));
                        address.setLatitude(lat);
                        address.setLongitude(lng);
                    }

                    // The element's "type" names a key inside "address" whose value becomes the
                    // point. Type "cafe" with address.cafe "Central" gives point "Central". A
                    // namedetails name set further on replaces it.
                    String type = jsonObje.optString("type");
                    if (jsonObje.has("address") && !jsonObje.isNull("address")) {
                        JSONObject jsonOAddress = jsonObje.getJSONObject("address");
                        address.setPostalCode(jsonOAddress.optString("postcode", ""));
                        address.setCountry(jsonOAddress.optString("country", ""));
                        if (type != null && !type.isEmpty()) {
                        if(jsonOAddress.has(type) && !jsonOAddress.isNull(type))
                            address.setPoint(jsonOAddress.optString(type, ""));
                        }

                        // The city label comes from city, then village, then town, whichever is
                        // found first. Suburb is added to a city and county to a village or town,
                        // joined by " / ", so city "Kyiv" with suburb "Podil" gives "Kyiv /
                        // Podil".
                        if (jsonOAddress.has("city") && !jsonOAddress.isNull("city")) {
                            String city = jsonOAddress.optString("city", "");
                            String suburb = jsonOAddress.optString("suburb", "");
                            if (suburb != null && !suburb.isEmpty())
                                address.setCity(String.format("%s / %s", city, suburb));
                            else
                                address.setCity(city);

                        } else if (jsonOAddress.has("village") && !jsonOAddress.isNull("village")) {
                            String city = jsonOAddress.optString("village", "");
                            String county = jsonOAddress.optString("county", "");
                            if (county != null && !county.isEmpty())
                                address.setCity(String.format("%s / %s", city, county));
                            else
                                address.setCity(city);

                        } else if (jsonOAddress.has("town") && !jsonOAddress.isNull("town")) {
                            String city = jsonOAddress.optString("town", "");
                            String county = jsonOAddress.optString("county", "");
                            if (county != null && !county.isEmpty())
                                address.setCity(String.format("%s / %s", city, county));
                            else
                                address.setCity(city);
                        }
                        String road = jsonOAddress.optString("road", "");
                        String houseNumber = jsonOAddress.optString("house_number", "");
                        // With both road and house number, oneStr reads "road, number", as in
                        // "Main St, 5". Otherwise street and oneStr hold the road alone, which may
                        // be empty.
                        if (road != null && !road.isEmpty() && houseNumber != null && !houseNumber.isEmpty()) {
                            address.setStreet(road);
                            address.setHouse(houseNumber);
                            address.setOneStr(String.format("%s, %s", road, houseNumber));
                        } else {
                            address.setStreet(road);
                            address.setOneStr(road);
                        }
                    }

                    // namedetails.name overrides any point set above, even when the name is empty.
                    if (jsonObje.has("namedetails") && !jsonObje.isNull("namedetails")) {
                        JSONObject namedetailsObject = jsonObje.getJSONObject("namedetails");
                        address.setPoint(namedetailsObject.optString("name", ""));
                    }

                    // When no point was found, the city label is shown in its place.
                    if (address.getPoint().isEmpty()) {
                        address.setPoint(address.getCity());
                    }

                    addresses.add(address);
                }
                if (mListener != null)
                    mListener.onSuccess(addresses);

            } else {
                if (mListener != null)
                    mListener.onError(ServerFails.ZERO_RESULTS);
            }
        } catch (JSONException e) {
            if (mListener != null)
                mListener.onError(ServerFails.SERVER_ERROR);
        }
    }

    /**
     * Reads the taxi-service reply. A missing or null "autocomplete" array gives SERVER_ERROR, an
     * empty one gives ZERO_RESULTS, and otherwise every item becomes one suggestion delivered
     * through onSuccess.
     */
    private void jsonTaxiService(String http_response) {
        List<AddressPush> addresses = new ArrayList<>();
        try {
            JSONObject object = new JSONObject(http_response);
            if(!object.has("autocomplete") || object.isNull("autocomplete")){
                if (mListener != null)
                    mListener.onError(ServerFails.SERVER_ERROR);
                return;
            }

            JSONArray autocomplete = object.getJSONArray("autocomplete");

            if (autocomplete.length() > 0) {
                for (int i = 0; i < autocomplete.length(); i++) {
                    AddressPush address = new AddressPush();
                    address.setDataType(2);

                    JSONObject item = autocomplete.getJSONObject(i);
                    // kind defaults to 0 when absent, and kind 0 fills only the display text.
                    // Kinds 1 to 3 fill the point and coordinates, with 0 for a missing lat or
                    // lng. Any other kind leaves only the data type set, yet the item is still
                    // added.
                    int kind = item.optInt("kind", 0);
                    switch (kind){
                        case 0:
                            address.setOneStr(item.optString("name", ""));
                            break;
                        case 1:
                        case 2:
                            address.setPoint(item.optString("name", ""));
                            address.setLatitude(item.optDouble("lat", 0));
                            address.setLongitude(item.optDouble("lng", 0));
                            address.setPoint(item.optString("name", ""));
                            address.setLatitude(item.optDouble("lat", 0));
                            address.setLongitude(item.optDouble("lng", 0));
                            break;

                        case 3:
                            address.setPoint(item.optString("name", ""));
                            address.setLatitude(item.optDouble("lat", 0));
                            address.setLongitude(item.optDouble("lng", 0));
                            break;
                    }

                    addresses.add(address);
                }
                if (mListener != null)
                    mListener.onSuccess(addresses);
            } else {
                if (mListener != null)
                    mListener.onError(ServerFails.ZERO_RESULTS);
            }
        } catch (JSONException e) {
            // Any JSON error, including a non-object item, drops the whole list and reports
            // SERVER_ERROR.
            if (mListener != null)
                mListener.onError(ServerFails.SERVER_ERROR);
        }
    }

}
