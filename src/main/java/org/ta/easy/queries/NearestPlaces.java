/*
 * Looks up places around a map position and hands them to a listener as AddressPush entries. The
 * constructor picks one of three request forms: the taxi service's own "nearest" command, a
 * VisicomApi nearby search, or a GoogleApi nearby search. The choice depends on the settings'
 * auto-complete flag, the map type and the service's API level, and the request is sent through
 * getQuery. When OkAsyncQuery hands back the body, onParse repeats the same decision to pick the
 * matching JSON parser, so the two switches must stay in step. mServicePlaces and mMapType carry
 * the choice between the two steps, and mTimeOut, set by onError, makes later parsing report a
 * timeout instead.
 */
package org.ta.easy.queries;

import com.google.android.gms.maps.model.LatLng;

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
import org.ta.easy.queries.mapping.VisicomApi;
import org.ta.easy.utils.net.OkAsyncQuery;

public class NearestPlaces extends OkAsyncQuery {

    /*
     * ============================================================================================
     * Listen Block
     */

    private final OnNearestPlacesListen mListener;

    /**
     * Receives the outcome: onSuccess gets the parsed list, and onError gets HTTP_TIMEOUT for a
     * transport failure or null body, or SERVER_ERROR for JSON that fails to parse.
     */
    public interface OnNearestPlacesListen {
        void onSuccess(final List<AddressPush> list);
        void onError(final ServerFails error);
    }

    /**
     * Set once a transport error arrives; every parser checks it first and answers with
     * HTTP_TIMEOUT instead of parsing.
     */
    private boolean mTimeOut = false;
    
    /**
     * Copied from the settings' service auto-complete flag; when true, the taxi service's own
     * response format is parsed and mMapType is never assigned.
     */
    private boolean mServicePlaces = false;
    /**
     * Read from the settings only when mServicePlaces is false; onParse switches on it to choose
     * the parser.
     */
    private MapType mMapType;

    /**
     * <b>Requests places near the given position from the taxi service or the map provider chosen in the settings.</b><br/>
     * @param latLng {@link LatLng}, the position to search around
     */
    public NearestPlaces(final TaxiServiceSettings settings, final LatLng latLng,  final OnNearestPlacesListen listen) {

        // May be null; every callback below checks it before use.
        mListener = listen;

        // A null position becomes 0,0, so the URL builders always get numbers.
        final LatLng position = latLng == null ? new LatLng(0, 0) : latLng;

        final TaxiService taxiService = TaxiService.getInstance();

        // Without both a service instance and settings, no request is sent and the listener is
        // never called.
        if(taxiService != null && settings != null) {
            mServicePlaces = settings.isServiceAutoComplete();
            if (mServicePlaces) {
                getQuery(getTakeTaxiServiceUrl(taxiService, position));
            } else {
                mMapType = settings.getMapType();
                // Each case must agree with the branch onParse takes for the same map type,
                // because the response is parsed by the same rule. An enum value not listed here
                // sends no request.
                switch (mMapType) {
                    case VISICOM:
                        Customer customer = Customer.getInstance();

                        getQuery(new VisicomApi(settings.getMapKey(),
                                taxiService.getId(),
                                customer.getPhone(),
                                customer.getCode()).getNearBySearch(position));
                        break;
                    case GOOGLE:
                        // From service API level 54 upward, GOOGLE is served by the VisicomApi
                        // request; below it, GoogleApi is used with the service's country code as
                        // the language.
                        if(TaxiService.getInstance().getApi() >= 54) {
                            Customer customerG = Customer.getInstance();
    
                            getQuery(new VisicomApi(settings.getMapKey(),
                                    taxiService.getId(),
                                    customerG.getPhone(),
                                    customerG.getCode()).getNearBySearch(position));
                        } else {
                            getQuery(new GoogleApi(settings.getMapKey())
                                    .setLanguage(taxiService.getCountryCode())
                                    .getNearBySearch(position));
                        }
                        break;
                    case YANDEX:
                    case OSM:
                    case GOOGLE_YANDEX:
                        // For these three types the threshold is 50: from there on VisicomApi is
                        // used, and below it the taxi service's own nearest command.
                        if(TaxiService.getInstance().getApi() >= 50) {
                            Customer customerYO = Customer.getInstance();
    
                            getQuery(new VisicomApi(settings.getMapKey(),
                                    taxiService.getId(),
                                    customerYO.getPhone(),
                                    customerYO.getCode()).getNearBySearch(position));
                        } else {
                            getQuery(getTakeTaxiServiceUrl(taxiService, position));
                        }
                        break;
                }
            }
        }
    }

    /**
     * Works out again which request was sent from mServicePlaces, mMapType and the current API
     * level, then passes the raw text to the parser for that format. For example, GOOGLE at API
     * level 53 goes to getJsonGoogle, and at 54 to getJsonVisicom.
     */
    @Override
    protected void onParse(ResponseBody responseBody, String responce, String ext, int messageCode) {
        if (mServicePlaces) {
            getJsonTaxiService(responce);
        } else {
            switch (mMapType) {
                case VISICOM:
                    getJsonVisicom(responce);
                    break;
                case GOOGLE:
                    if(TaxiService.getInstance().getApi() >= 54) {
                        getJsonVisicom(responce);
                    } else {
                        getJsonGoogle(responce);
                    }
                    break;
                case YANDEX:
                case OSM:
                case GOOGLE_YANDEX:
                    if(TaxiService.getInstance().getApi() >= 50) {
                        getJsonVisicom(responce);
                    } else {
                        getJsonTaxiService(responce);
                    }
                    break;
            }
        }
    }

    @Override
    public void onError(IOException e, int messageCode) {
        // Records the failure so any later parse call also reports a timeout, then reports
        // HTTP_TIMEOUT whatever the IOException was.
        mTimeOut = true;
        if(mListener != null) {
            mListener.onError(ServerFails.HTTP_TIMEOUT);
        }
    }


    /**
     * Starts from the service's base URI and adds command=nearest, the position as lat and lng,
     * the service id, and the customer's phone and code as query parameters.
     */
    private String getTakeTaxiServiceUrl(final TaxiService taxiService, final LatLng position) {
        return taxiService.getServiceUri()
                .appendQueryParameter("command", "nearest")
                .appendQueryParameter("lat", String.valueOf(position.latitude))
                .appendQueryParameter("lng", String.valueOf(position.longitude))
                .appendQueryParameter("id_taxi", String.valueOf(taxiService.getId()))
                .appendQueryParameter("phone", Customer.getInstance().getPhone())
                .appendQueryParameter("code", Customer.getInstance().getCode())
                .build().toString();
    }

    /*
     **************************
     * JSON Parse for TaxiService
     **************************
     */
    private void getJsonTaxiService(final String responce) {
        // A timed-out query and a null body both end in HTTP_TIMEOUT without any parsing.
        if (!mTimeOut && responce != null) {
            final List<AddressPush> placesList = new ArrayList<>();

            try {
                JSONObject json = new JSONObject(responce);
                // A missing or null "nearest" key, like an empty array, leaves the list empty.
                if (json.has("nearest") && !json.isNull("nearest")) {
                    JSONArray _places = json.getJSONArray("nearest");
                    if (_places.length() > 0) {
                        for (int j = 0; j < _places.length(); j++) {
                            JSONObject jsonItems = _places.getJSONObject(j);
    
                            AddressPush address = new AddressPush();
                            // Every parser marks its entries with data type 1.
                            address.setDataType(1);
                            // This format supplies only a name and coordinates; missing fields
                            // default to an empty name and 0.0.
                            address.setPoint(jsonItems.optString("name", ""));
                            address.setLongitude(jsonItems.optDouble("lng", 0.0D));
                            address.setLatitude(jsonItems.optDouble("lat", 0.0D));
    
                            placesList.add(address);
                        }
                    }
                }

                // An empty list sends no callback at all here, while the other two parsers can
                // pass an empty array on as an empty list through onSuccess.
                if (mListener != null && !placesList.isEmpty()) {
                    mListener.onSuccess(placesList);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if(mListener != null) {
                    mListener.onError(ServerFails.SERVER_ERROR);
                }
            }
        } else {
            if(mListener != null) {
                mListener.onError(ServerFails.HTTP_TIMEOUT);
            }
        }
    }

    /*
     **************************
     * JSON Parse for Visicom API
     **************************
     */
    private void getJsonVisicom(final String responce) {
        
        if (!mTimeOut && responce != null) {
            final List<AddressPush> placesList = new ArrayList<>();
            
            try {
                JSONObject json = new JSONObject(responce);
                
                // The response shape follows the API level: from 50 upward a "map_nearest" array
                // is expected; below that, either a "features" array or one bare feature object.
                if (TaxiService.getInstance().getApi() >= 50) {
                    // If the key is missing or null, no callback is made at all.
                    if (json.has("map_nearest") && !json.isNull("map_nearest")) {
                        JSONArray _places = json.getJSONArray("map_nearest");
            
                        for (int j = 0; j < _places.length(); j++) {
                            placesList.add(jsonAddressVisicom((JSONObject) _places.get(j)));
                        }
                
                        if (mListener != null) {
                            mListener.onSuccess(placesList);
                        }
                    }
                } else {
                    // An object with no keys sends no callback, since names() returns null for an
                    // empty object.
                    if(json.names() != null && json.names().length() > 0) {

                        if (json.has("features") && !json.isNull("features")) {
                            JSONArray jFeatures = json.getJSONArray("features");
    
                            for (int j = 0; j < jFeatures.length(); j++) {
                                placesList.add(jsonAddressVisicom((JSONObject) jFeatures.get(j)));
                            }
    
                        } else {
                            // Without "features", the whole object is treated as a single place.
                            placesList.add(jsonAddressVisicom(json));
                        }

                        if (mListener != null) {
                            mListener.onSuccess(placesList);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if(mListener != null) {
                    mListener.onError(ServerFails.SERVER_ERROR);
                }
            }
        } else {
            if(mListener != null) {
                mListener.onError(ServerFails.HTTP_TIMEOUT);
            }
        }
    }

    /**
     * Converts one entry into an AddressPush. The API-level test must match the one in
     * getJsonVisicom, because the two formats keep coordinates and address parts in different
     * places.
     */
    private AddressPush jsonAddressVisicom(final JSONObject jsonObject) throws JSONException {
        AddressPush address = new AddressPush();
        address.setDataType(1);
        
        if(TaxiService.getInstance().getApi() >= 50) {
            // coords is turned into text and parsed again, so both a nested object and a JSON
            // string holding one are accepted; lat and lng likewise go through toString, so
            // numbers and numeric strings both parse.
            String coords = jsonObject.get("coords").toString();
            JSONObject jsonCoords = new JSONObject(coords);

            String latitude = jsonCoords.get("lat").toString();
            address.setLongitude(Double.parseDouble(jsonCoords.get("lng").toString()));
            address.setLatitude(Double.parseDouble(latitude));
            
            if(jsonObject.has("placeName")) {
                address.setPoint(jsonObject.getString("placeName"));
            }
            
            // A city, street or home equal to the text "null" counts as absent, and blank parts
            // become a single space. City, street and home must all exist as keys, or getString
            // throws and the whole response fails with SERVER_ERROR. When the city is "null",
            // placeName fills the street slot instead.
            if (!(jsonObject.getString("city").equals("null"))) {
                address.setCity(jsonObject.getString("city"));
                
                if (!(jsonObject.getString("street").equals("null"))) {
                    address.setStreet(jsonObject.getString("street"));
                } else {
                    address.setStreet(" ");
                }
                
                if (!(jsonObject.getString("home").equals("null"))) {
                    address.setHouse(jsonObject.getString("home"));
                } else {
                    address.setHouse(" ");
                }
            } else {
                address.setCity(" ");
                address.setStreet(jsonObject.getString("placeName"));
                address.setHouse(" ");
            }
            
        } else {
            JSONObject properties = jsonObject.getJSONObject("properties");
    
            // A "vitrine" value, when present, replaces the name as the point label; otherwise the
            // name, or an empty string, stays.
            address.setPoint(properties.optString("name", ""));
            address.setPoint(properties.optString("vitrine", address.getPoint()));
        
            if (properties.has("address") && !properties.isNull("address")) {
                // The address is split on commas without trimming, so "Town, Elm St, 5" gives city
                // "Town", street " Elm St" and house " 5"; any parts after the third are dropped.
                String[] result = properties.getString("address").split(",");
            
                if (result.length > 0) {
                    address.setCity(result[0]);
                }
                if (result.length > 1) {
                    address.setStreet(result[1]);
                }
                if (result.length > 2) {
                    address.setHouse(result[2]);
                }
            }
    
            JSONObject geoCentroid = jsonObject.getJSONObject("geo_centroid");
            // The coordinates array is read with longitude first and latitude second.
            JSONArray coordinates = geoCentroid.getJSONArray("coordinates");
    
            address.setLatitude(coordinates.getDouble(1));
            address.setLongitude(coordinates.getDouble(0));
        }
        
        return address;
    }

    /*
     **************************
     * JSON Parse for Google Place
     **************************
     */
    private void getJsonGoogle(final String responce) {
        if (!mTimeOut && responce != null) {
            final List<AddressPush> placesList = new ArrayList<>();

            try {
                JSONObject json = new JSONObject(responce);
                // A missing "results" array throws and is reported as SERVER_ERROR.
                JSONArray jResults = json.getJSONArray("results");
                
                for (int j = 0; j < jResults.length(); j++) {
                    JSONObject result = (JSONObject) jResults.get(j);
                    AddressPush address = new AddressPush();
                    address.setDataType(1);
                    
                    // isNull is also true for an absent key, so a place id is stored only when one
                    // is really given.
                    if(!result.isNull("place_id")) {
                        address.setPlaceId(result.getString("place_id"));
                    }
                    
                    address.setPoint(result.optString("name", ""));
                    // Trims the service's country and city from the vicinity text. With city
                    // "Town" and country "Land", "Elm St 5, Town, Land" first loses ", Land" and
                    // then ", Town", leaving "Elm St 5".
                    address.setStreet(result.optString("vicinity", "")
                            .replace(", " + TaxiService.getInstance().getCountry(), "")
                            .replace(", " + TaxiService.getInstance().getCity(), "")
                            .trim());
                    
                    JSONObject jsonLocation = result.getJSONObject("geometry").getJSONObject("location");
                    // getString also coerces numbers, so both numeric and string coordinates
                    // parse; a missing geometry or location throws and is reported as
                    // SERVER_ERROR.
                    address.setLatitude(Double.parseDouble(jsonLocation.getString("lat")));
                    address.setLongitude(Double.parseDouble(jsonLocation.getString("lng")));
                    placesList.add(address);
                }
                // An empty "results" array still reaches onSuccess, as an empty list.
                if (mListener != null) {
                    mListener.onSuccess(placesList);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if(mListener != null) {
                    mListener.onError(ServerFails.SERVER_ERROR);
                }
            }
        } else {
            if(mListener != null) {
                mListener.onError(ServerFails.HTTP_TIMEOUT);
            }
        }
    }
}
