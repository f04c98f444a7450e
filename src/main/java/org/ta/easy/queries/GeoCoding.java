/*
 * Turns a map point into a street address by reverse geocoding, using the provider picked from the
 * taxi service's map type and API level. The constructor builds the request URL and sends it
 * through getQuery, and replies come back through onParse or onError. onParse switches on the same
 * stored map type and thresholds as the constructor to pick one of four parsers. Each parser fills
 * an AddressPush and hands it to the listener through onSuccess, onEmpty or onError. The request
 * point, listener, map type and timeout flag are the state shared between the request and the
 * parse.
 */
package org.ta.easy.queries;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.map.MapType;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.queries.mapping.GoogleApi;
import org.ta.easy.queries.mapping.OpenStreetApi;
import org.ta.easy.queries.mapping.OpenStreetCustomApi;
import org.ta.easy.queries.mapping.OpenStreetPersonalApi;
import org.ta.easy.queries.mapping.VisicomApi;
import org.ta.easy.queries.mapping.YandexApi;
import org.ta.easy.queries.newgeo.NewGeocode;
import org.ta.easy.utils.net.OkAsyncQuery;

public class GeoCoding extends OkAsyncQuery {
    /**
     * Receives every result; it may be null, and the paths that check for null then report
     * nothing.
     */
    private final GeoCodingListener mListener;
    /**
     * Request point, used as the result's coordinates whenever the response gives none of its own:
     * Google, Nominatim, new-theme Visicom, empty results and the first Yandex member.
     */
    private final LatLng mLatLng;
    /**
     * Set by onError and checked first in onParse, so once a transport failure was seen on this
     * instance, a parse reports HTTP_TIMEOUT instead of reading the body.
     */
    private boolean mTimeOut = false;
    /**
     * Read once from the settings; onParse switches on this stored copy, so the parser matches the
     * request that was actually sent even if the settings change meanwhile.
     */
    private final MapType mapType;
    /**
     * Creating the object is what launches the lookup: every branch below builds one URL and calls
     * getQuery exactly once.
     */
    public GeoCoding(LatLng latLng, GeoCodingListener listener) {
        this.mListener = listener;
        this.mLatLng = latLng;

        // Map type, map key and country code all come from the service settings reached through
        // this Options object.
        Options options = new Options(TaxiService.getInstance(), Customer.getInstance());
        TaxiServiceSettings taxiServiceSettings = options.getService().getSettings();
        mapType = taxiServiceSettings.getMapType();

        String url;

        // Each map type picks between a Visicom request and its own provider by the service API
        // level, and this choice must stay in step with the switch in onParse. Example: at API 52,
        // OSM still uses OpenStreetApi because its threshold is 54, while YANDEX already uses
        // Visicom.
        switch (mapType) {
            case VISICOM: {
                if(TaxiService.getInstance().getApi() >= 50) {
                    // Visicom requests carry the map key, the service id and the customer phone
                    // and code. Both branches of this case build the same request, so VISICOM uses
                    // Visicom at every API level.
                    url = new VisicomApi(taxiServiceSettings.getMapKey(), TaxiService.getInstance().getId(), Customer.getInstance().getPhone(), Customer.getInstance().getCode()).getGeoCode(latLng);
                    getQuery(url);
                    break;
                } else {
                    url = new VisicomApi(taxiServiceSettings.getMapKey(), TaxiService.getInstance().getId(), Customer.getInstance().getPhone(), Customer.getInstance().getCode()).getGeoCode(latLng);
                    getQuery(url);
                    break;
                }
            }


            case OSM: {
                if(TaxiService.getInstance().getApi() >= 54) {
                    url = new VisicomApi(taxiServiceSettings.getMapKey(), TaxiService.getInstance().getId(), Customer.getInstance().getPhone(), Customer.getInstance().getCode()).getGeoCode(latLng);
                    getQuery(url);
                    break;
                } else {
                    // The OSM variants and Yandex call the two-argument getQuery with true, while
                    // the Visicom and Google requests use the one-argument form.
                    url = new OpenStreetApi(null).setLanguage(options.getService().getCountryCode()).getGeoCode(latLng);
                    getQuery(url, true);
                    break;
                }
            }

            case OSMCUSTOMTILE: {
                if(TaxiService.getInstance().getApi() >= 54) {
                    url = new VisicomApi(taxiServiceSettings.getMapKey(), TaxiService.getInstance().getId(), Customer.getInstance().getPhone(), Customer.getInstance().getCode()).getGeoCode(latLng);
                    getQuery(url);
                    break;
                } else {
                    url = new OpenStreetCustomApi("http://geocode.example:8071/nominatim").setLanguage(options.getService().getCountryCode()).getGeoCode(latLng);
                    getQuery(url, true);
                    break;
                }
            }


            // YANDEX and GOOGLE_YANDEX switch to Visicom at API 50, not 54. onParse uses the same
            // threshold of 50 for both.
            case GOOGLE_YANDEX:
            case YANDEX: {
                if(TaxiService.getInstance().getApi() >= 50) {
                    url = new VisicomApi(taxiServiceSettings.getMapKey(), TaxiService.getInstance().getId(), Customer.getInstance().getPhone(), Customer.getInstance().getCode()).getGeoCode(latLng);
                    getQuery(url);
                    break;
                } else {
                    url = new YandexApi(taxiServiceSettings.getMapKey()).setLanguage(options.getService().getCountryCode()).getGeoCode(latLng);
                    getQuery(url, true);
                    break;
                }
            }

            case OSMPERSONAL: {
                if(TaxiService.getInstance().getApi() >= 54) {
                    url = new VisicomApi(taxiServiceSettings.getMapKey(), TaxiService.getInstance().getId(), Customer.getInstance().getPhone(), Customer.getInstance().getCode()).getGeoCode(latLng);
                    getQuery(url);
                    break;
                } else {
                    // OSMPERSONAL takes its geocoder address from the service settings instead of
                    // a fixed one.
                    url = new OpenStreetPersonalApi(taxiServiceSettings.getMapGeocodeUrl()).setLanguage(options.getService().getCountryCode()).getGeoCode(latLng);
                    getQuery(url, true);
                    break;
                }
            }
            // Any map type without its own case, GOOGLE included, lands here: Visicom from API 54,
            // Google geocoding below it.
            default: {
                if(TaxiService.getInstance().getApi() >= 54) {
                    url = new VisicomApi(taxiServiceSettings.getMapKey(), TaxiService.getInstance().getId(), Customer.getInstance().getPhone(), Customer.getInstance().getCode()).getGeoCode(latLng);
                    getQuery(url);
                    break;
                } else {
                    url = new GoogleApi(taxiServiceSettings.getMapKey()).setLanguage(options.getService().getCountryCode()).getGeoCode(latLng);
                    getQuery(url);
                    break;
                }
            }
        }

    }

   @Override
    protected void onParse(ResponseBody response, final String result, String ext, int code) {
        // A null body and an earlier onError on this instance both lead to HTTP_TIMEOUT, and
        // nothing is parsed.
        if (mTimeOut || result == null) {
            if (mListener != null)
                mListener.onError(ServerFails.HTTP_TIMEOUT);
        } else {
            // A map type with no case here calls no parser and no listener method, even though the
            // constructor's default branch sent a request for it.
            switch(mapType) {
                case YANDEX:
                case GOOGLE_YANDEX:{
                    if(TaxiService.getInstance().getApi() >= 50) {
                        jsonVisicom(result);
                        break;
                    } else {
                        jsonYandex(result);
                        break;
                    }
                }

                case OSMCUSTOMTILE:
                case OSM:
                {
                    if(TaxiService.getInstance().getApi() >= 54) {
                        jsonVisicom(result);
                        break;
                    } else {
                        // OSM and custom-tile replies pass true, so a suburb is joined to the city
                        // name; OSMPERSONAL passes false below.
                        jsonNominatim(result, true);
                        break;
                    }
                }
                case OSMPERSONAL:
                {
                    if(TaxiService.getInstance().getApi() >= 54) {
                        jsonVisicom(result);
                        break;
                    } else {
                        jsonNominatim(result, false);
                        break;
                    }
                }
                case GOOGLE:
                {
                    if(TaxiService.getInstance().getApi() >= 54) {
                        jsonVisicom(result);
                    } else {
                        jsonGoogle(result);
                    }
                    // Only the GOOGLE case logs the raw body, after parsing.
                    Log.e("fl3ldfdslff", result + "  ");
                    break;
                }
                case VISICOM:
                {
                    if(TaxiService.getInstance().getApi() >= 50) {
                        jsonVisicom(result);
                        break;
                    } else {
                        jsonVisicom(result);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onError(IOException e, int code) {
        // Transport failures always report SERVER_ERROR here; the flag only changes what a later
        // onParse does.
        mTimeOut = true;
        if(mListener != null)
            mListener.onError(ServerFails.SERVER_ERROR);
    }

    /**
     * Parse JSON for the Visicom-style Api
     * @param http_response server response
     */

    private void jsonVisicom(String http_response) {
        // Every branch below sets data type 4 on this push before it reaches the listener.
        final AddressPush addressPush = new AddressPush();
        // The theme picks the reply format. The new theme maps the whole body onto NewGeocode with
        // Gson; otherwise org.json is used, and the API level picks between the
        // map_reverse_geocode format (50 and up) and a properties/geo_centroid format (below 50).
        if (TaxiService.getInstance().is_New_theme()) {
            Gson gson = new Gson();
            NewGeocode newGeocode
                    = gson.fromJson(http_response, NewGeocode.class);
            // A present reverse-geocode block counts as a hit even if its fields are blank.
            // Coordinates come from the request point, and the parsed NewGeocode is attached to
            // the push too.
            if (newGeocode.getMapReverseGeocodeV2() != null) {

                addressPush.setDataType(4); //GPS
                addressPush.setStreet(newGeocode.getMapReverseGeocodeV2().
                        getGeocode().getStreet());
                addressPush.setHouse(newGeocode.getMapReverseGeocodeV2().
                        getGeocode().getHome());
                addressPush.setEntrance(newGeocode.getMapReverseGeocodeV2().
                        getGeocode().getEntrance());
                addressPush.set_PlaceName(newGeocode.getMapReverseGeocodeV2().
                        getGeocode().getPlaceName());
                addressPush.setLongitude(mLatLng.longitude);
                addressPush.setLatitude(mLatLng.latitude);
                addressPush.setAddressNew(newGeocode);
                addressPush.setCity(newGeocode.getMapReverseGeocodeV2().
                        getGeocode().getCity());
                addressPush.set_PlaceName(newGeocode.getMapReverseGeocodeV2().
                        getGeocode().getPlaceName());
                mListener.onSuccess(addressPush);

            } else {

                // With no block, onEmpty gets blank fields, the request point and a NewGeocode
                // whose reverse-geocode part is cleared.
                addressPush.setDataType(4); //GPS
                addressPush.setOneStr("");
                addressPush.setCountry("");
                addressPush.setLongitude(mLatLng.longitude);
                addressPush.setLatitude(mLatLng.latitude);
                newGeocode.setApi("0.5.5");
                newGeocode.setMapReverseGeocodeV2(null);
                addressPush.setAddressNew(newGeocode);
                addressPush.setAddressNew(newGeocode);
                addressPush.setCity("");
                addressPush.set_PlaceName("");
                mListener.onEmpty(addressPush);

            }

        } else {
            if(TaxiService.getInstance().getApi() >= 50) {
                try {
                    JSONObject object = new JSONObject(http_response);

                    // With a null listener, or with no map_reverse_geocode key at all, nothing is
                    // reported for this reply.
                    if (mListener != null && object.has("map_reverse_geocode")) {
                        addressPush.setDataType(4); //GPS

                        // toString gives "null" both for a JSON null and for the string "null", so
                        // either case goes to onEmpty with the request point.
                        if (!object.get("map_reverse_geocode").toString().equals("null")) {
                            String data = object.get("map_reverse_geocode").toString();
                            JSONObject dataJsonObj = new JSONObject(data);
                            String coordsData = dataJsonObj.get("coords").toString();
                            JSONObject coords = new JSONObject(coordsData);
                            String lat = coords.get("lat").toString();
                            // This format takes its coordinates from the reply: lat and lng are
                            // read as text and then parsed as doubles.
                            String lng = coords.get("lng").toString();


                            addressPush.setLongitude(Double.parseDouble(lng));
                            addressPush.setLatitude(Double.parseDouble(lat));

                            addressPush.setOneStr("");
                            addressPush.setCountry("");

                            // Each text field follows one rule: a missing key leaves the field
                            // unset, a "null" value becomes a single space, and any other value is
                            // copied.
                            if (dataJsonObj.has("city")) {
                                if (!dataJsonObj.getString("city").equals("null")) { //sometimes value=null
                                    addressPush.setCity(dataJsonObj.getString("city"));
                                } else {
                                    addressPush.setCity(" ");
                                }
                            }
                            if (dataJsonObj.has("street")) {
                                if (!dataJsonObj.getString("street").equals("null")) {
                                    addressPush.setStreet(dataJsonObj.getString("street"));
                                } else {
                                    addressPush.setStreet(" ");
                                }
                            }
                            if (dataJsonObj.has("home")) {
                                if (!dataJsonObj.getString("home").equals("null")) {
                                    addressPush.setHouse(dataJsonObj.getString("home"));
                                } else {
                                    addressPush.setHouse(" ");
                                }
                            }
                            // A placeName that is present and not "null" overwrites the street;
                            // e.g. street "Main" with placeName "Park" gives street "Park". When
                            // placeName is "null", the street becomes a space only if street is
                            // also missing or "null", so a real street is kept.
                            if (dataJsonObj.has("placeName")) {
                                if (!dataJsonObj.getString("placeName").equals("null")) {
                                    addressPush.setStreet(dataJsonObj.getString("placeName"));
                                } else {
                                    if (dataJsonObj.optString("street", "null").equals("null"))
                                        addressPush.setStreet(" ");
                                }
                            }

                            mListener.onSuccess(addressPush);
                        } else {
                            addressPush.setDataType(4); //GPS
                            addressPush.setOneStr("");
                            addressPush.setCountry("");
                            addressPush.setLongitude(mLatLng.longitude);
                            addressPush.setLatitude(mLatLng.latitude);
                            mListener.onEmpty(addressPush);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (mListener != null)
                        mListener.onError(ServerFails.SERVER_ERROR);
                }
            } else {
                try {

                    JSONObject root = new JSONObject(http_response);

                    // isNull is also true for a missing key, so both an absent and a null
                    // properties object lead to onEmpty.
                    if (root.has("properties") && !root.isNull("properties")) {
                        JSONObject properties = root.getJSONObject("properties");

                        addressPush.setDataType(4); //GPS
                        addressPush.setOneStr("");
                        addressPush.setCountry("");

                        if (!properties.isNull("settlement"))
                            addressPush.setCity(properties.getString("settlement"));

                        // The street is written only when both parts exist, as type then name:
                        // street_type "vul." and street "Lesi" give "vul. Lesi".
                        if (!properties.isNull("street") && !properties.isNull("street_type"))
                            addressPush.setStreet(String.format("%s %s", properties.getString("street_type"),
                                                                properties.getString("street")));

                        if (!properties.isNull("name"))
                            addressPush.setHouse(properties.getString("name"));

                        if (!properties.isNull("dist_meters"))
                            addressPush.setDistanceToPoint(properties.getInt("dist_meters"));

                        // coordinates holds longitude first, then latitude: [30.5, 50.4] sets
                        // longitude 30.5 and latitude 50.4. If geo_centroid or its coordinates is
                        // missing or null, the push keeps no coordinates from this reply.
                        if (!root.isNull("geo_centroid") && !root.isNull("geo_centroid")) {
                            JSONObject geo_centroid = root.getJSONObject("geo_centroid");
                            if (!geo_centroid.isNull("coordinates")) {
                                JSONArray coordinates = geo_centroid.getJSONArray("coordinates");
                                addressPush.setLongitude(coordinates.getDouble(0));
                                addressPush.setLatitude(coordinates.getDouble(1));
                            }
                        }

                        if (mListener != null)
                            mListener.onSuccess(addressPush);
                    } else {
                        // With no properties, onEmpty gets the request point and blank one-line
                        // and country fields.
                        addressPush.setDataType(4); //GPS
                        addressPush.setOneStr("");
                        addressPush.setCountry("");
                        addressPush.setLongitude(mLatLng.longitude);
                        addressPush.setLatitude(mLatLng.latitude);
                        if (mListener != null)
                            mListener.onEmpty(addressPush);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (mListener != null)
                        mListener.onError(ServerFails.SERVER_ERROR);
                }
            }
        }
    }

    /**
     * Parse JSON for other Api: Google
     * @param http_response server response
     */
    private void jsonGoogle(String http_response) {
        try {
            JSONObject root = new JSONObject(http_response);

            // Any status other than OK is reported as SERVER_ERROR before the results are read.
            if (!root.getString("status").equals("OK")) {
                if (mListener != null)
                    mListener.onError(ServerFails.SERVER_ERROR);
                return;
            }
            // Only the first result is used. An empty results array makes getJSONObject(0) throw,
            // which ends in SERVER_ERROR through the catch below.
            JSONArray components = root.getJSONArray("results").getJSONObject(0).getJSONArray("address_components");
            final AddressPush addressPush = new AddressPush();

            addressPush.setDataType(4); //GPS

            addressPush.setOneStr("");
            // googleAddressByKind returns "" rather than null when nothing matches, so each field
            // set here gets a string.
            addressPush.setCountry(googleAddressByKind(components, "country"));
            addressPush.setCity(googleAddressByKind(components, "locality"));

            String street = googleAddressByKind(components, "route");
            String house = googleAddressByKind(components, "street_number");

            // A non-empty route becomes the street, with street_number as the house when present;
            // with no route, the sublocality name stands in as the street.
            if((street != null && !street.isEmpty()) || street.equalsIgnoreCase("Unnamed Road")) {
                addressPush.setStreet(street);
                if(house != null && !house.isEmpty())
                    addressPush.setHouse(house);
            } else {
                addressPush.setStreet(googleAddressByKind(components, "sublocality"));
            }

            addressPush.setPostalCode(googleAddressByKind(components, "postal_code"));
            addressPush.setLatitude(mLatLng.latitude);
            addressPush.setLongitude(mLatLng.longitude);
            // "Unnamed Road", in any case, counts as no address. Example: route "Unnamed Road"
            // with street_number "5" reaches onEmpty with street "" while house "5" stays set.
            if (!addressPush.getStreet().equalsIgnoreCase("Unnamed Road")) {
                if(mListener != null)
                    mListener.onSuccess(addressPush);
            }
            else {
                addressPush.setStreet("");
                if(mListener != null)
                    mListener.onEmpty(addressPush);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            if (mListener != null)
                mListener.onError(ServerFails.SERVER_ERROR);
        }
    }

    /**
     * Parse JSON for other Api: OpenStreetMap
     * @param http_response server responce
     * @param use_suburb use city + suburb as town name
     */
    private void jsonNominatim(String http_response, boolean use_suburb) {
        try {
            JSONObject root = new JSONObject(http_response);

            // Without an address object the method returns without any listener call.
            if (root.has("address") && !root.isNull("address")) {
                JSONObject address = root.getJSONObject("address");

                final AddressPush addressPush = new AddressPush();
                addressPush.setDataType(4); //GPS
                addressPush.setOneStr("");
                addressPush.setCountry(address.optString("country", ""));

                // The town name comes from the first of city, town, state and village that is
                // present and not null. City and state add the suburb only when use_suburb is
                // true; town and village add county whenever it is non-empty. Example: city "Lviv"
                // with suburb "Sykhiv" gives "Lviv / Sykhiv" with use_suburb and "Lviv" without
                // it. If none of the four is present, the city stays unset.
                if (address.has("city") && !address.isNull("city")) {
                    String city = address.optString("city", "");
                    String suburb = address.optString("suburb", "");
                    if (suburb == null || suburb.isEmpty() || !use_suburb)
                        addressPush.setCity(city);
                    else
                        addressPush.setCity(String.format("%s / %s", city, suburb));
                } else if(address.has("town") && !address.isNull("town")) {
                    String town = address.optString("town", "");
                    String municipality = address.optString("county", "");
                    if (municipality == null || municipality.isEmpty())
                        addressPush.setCity(town);
                    else
                        addressPush.setCity(String.format("%s / %s", town, municipality));
                } else if (address.has("state") && !address.isNull("state")) {
                    String state = address.optString("state", "");
                    String suburb = address.optString("suburb", "");
                    if (suburb == null || suburb.isEmpty() || !use_suburb)
                        addressPush.setCity(state);
                    else
                        addressPush.setCity(String.format("%s / %s", state, suburb));
                } else if (address.has("village") && !address.isNull("village")) {
                    String village = address.optString("village", "");
                    String municipality = address.optString("county", "");
                    if (municipality == null || municipality.isEmpty())
                        addressPush.setCity(village);
                    else
                        addressPush.setCity(String.format("%s / %s", village, municipality));
                }

                String street = address.optString("road", "");
                String house = address.optString("house_number", "");
                // The house is stored only together with a non-empty road; the road is stored
                // either way.
                if(street != null && !street.isEmpty() && house != null && !house.isEmpty()) {
                    addressPush.setStreet(street);
                    addressPush.setHouse(house);
                } else {
                    addressPush.setStreet(street);
                }

                addressPush.setPostalCode(address.optString("postcode", ""));
                addressPush.setLatitude(mLatLng.latitude);
                addressPush.setLongitude(mLatLng.longitude);

                // Success depends on the road alone, so a reply with a city and house number but
                // no road still goes to onEmpty.
                boolean empty = (street == null || street.isEmpty());

                if (!empty) {
                    if(mListener != null)
                        mListener.onSuccess(addressPush);
                } else {
                    addressPush.setStreet(""); // Unknown Road
                    if(mListener != null)
                        mListener.onEmpty(addressPush);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (mListener != null)
                mListener.onError(ServerFails.SERVER_ERROR);
        }
    }

    /**
     * Parse JSON for other Api: Yandex
     * @param http_response server responce
     */
    private void jsonYandex(String http_response) {
        try {
            JSONObject root = new JSONObject(http_response);

            // A null response, and below it an empty featureMember list, return without any
            // listener call. A missing GeoObjectCollection throws and ends in SERVER_ERROR.
            if (root.isNull("response"))
                return;

            // response->GeoObjectCollection->featureMember[]->GeoObject->metaDataProperty->GeocoderMetaData->Address->Components[]
            JSONObject response = root.getJSONObject("response");
            boolean geo_parsed = false;
            // One AddressPush is shared by all members, so a field set for one member stays for
            // the next unless it is overwritten. Each member with a GeoObject triggers its own
            // listener call, so one reply can reach the listener several times.
            final AddressPush addressPush = new AddressPush();
            addressPush.setDataType(4); //GPS
            addressPush.setOneStr("");
            JSONObject geoObjectCollection = response.getJSONObject("GeoObjectCollection");
            JSONArray featureMember = geoObjectCollection.optJSONArray("featureMember");

            if (featureMember == null || featureMember.length() <= 0)
                return;

            for (int i = 0; i < featureMember.length(); i++) {
                JSONObject member = featureMember.getJSONObject(i);

                if (!member.has("GeoObject") || member.isNull("GeoObject"))
                    continue;

                JSONObject geoObject = member.getJSONObject("GeoObject");

                boolean good = false;

                if (geoObject.has("metaDataProperty") && !geoObject.isNull("metaDataProperty")) {
                    JSONObject metaDataProperty = geoObject.getJSONObject("metaDataProperty");
                    if (metaDataProperty.has("GeocoderMetaData") && !metaDataProperty.isNull("GeocoderMetaData")) {
                        JSONObject geocoderMetaData = metaDataProperty.getJSONObject("GeocoderMetaData");

                        // kind is required: metadata without it throws and ends the loop with
                        // SERVER_ERROR, after any calls already made for earlier members.
                        String kind = geocoderMetaData.getString("kind");
                        boolean is_road = false;

                        // The street and house kinds count as a hit; any other kind counts only if
                        // a district component can stand in as the street.
                        if (kind.equalsIgnoreCase("street") || kind.equalsIgnoreCase("house"))
                            is_road = true;

                        good = is_road;

                        if (geocoderMetaData.has("Address") && !geocoderMetaData.isNull("Address")) {
                            JSONObject Address = geocoderMetaData.getJSONObject("Address");
                            JSONArray components = Address.optJSONArray("Components");

                            addressPush.setCountry(yandexAddressByKind(components, "country"));
                            addressPush.setCity(yandexAddressByKind(components, "locality"));

                            String street = yandexAddressByKind(components, "street");
                            String house = yandexAddressByKind(components, "house");

                            if (is_road) {
                                if (!street.isEmpty())
                                    addressPush.setStreet(street);
                                if (!house.isEmpty())
                                    addressPush.setHouse(house);
                            } else {
                                String district = yandexAddressByKind(components, "district");

                                if (!district.isEmpty()) {
                                    addressPush.setStreet(district);
                                    good = true;
                                }
                            }
                        }
                    }
                }

                // These defaults stay in place for the first member and for any member without a
                // Point.
                double lat = mLatLng.latitude;
                double lng = mLatLng.longitude;

                // The point of the first member is skipped; later members use their own point
                if (geo_parsed && geoObject.has("Point") && !geoObject.isNull("Point")) {
                    JSONObject point = geoObject.getJSONObject("Point");
                    String pos = point.getString("pos");

                    // pos holds longitude then latitude, separated by a space; e.g. "30.52 50.45"
                    // gives lng 30.52 and lat 50.45.
                    String[] parts = pos.split(" ", 0);
                    lng = Double.parseDouble(parts[0]);
                    lat = Double.parseDouble(parts[1]);
                }
                geo_parsed = true;

                addressPush.setLatitude(lat);
                addressPush.setLongitude(lng);

                if (good) {
                    if(mListener != null)
                        mListener.onSuccess(addressPush);
                } else {
                    // A member that is not a hit goes to onEmpty with its street cleared, while
                    // country, city and house from this or earlier members stay set.
                    addressPush.setStreet("");
                    if(mListener != null)
                        mListener.onEmpty(addressPush);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (mListener != null)
                mListener.onError(ServerFails.SERVER_ERROR);
        }

    }

    /**
     * Find Yandex Api address component by kind
     * @param components - JSONArray, components list
     * @param kind - Kind
     * @return component value
     */
    private String yandexAddressByKind(JSONArray components, String kind) {
        // The first component with a matching kind wins, and the match ignores case. Malformed
        // entries are skipped. If nothing matches, the result is "" and never null, so callers can
        // call isEmpty directly. A null array (no Components) gives "" as well.
        for (int j = 0; components != null && j < components.length(); j++) {
            try {
                JSONObject component = components.getJSONObject(j);
                String name = component.getString("name");
                String kindResult = component.getString("kind");
                if (kindResult.equalsIgnoreCase(kind)) {
                    return name;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return "";
    }

    /**
     * Find Google Api address component by kind
     * @param components - JSONArray, components list
     * @param kinds - Kind's
     * @return component value
     */
    private String googleAddressByKind(JSONArray components, String ...kinds) {

        // Starts as "", so callers never get null. Types are compared exactly and with case, and a
        // component matches if any of its types equals any of the given kinds. Example: {long_name
        // "Kyiv", types ["locality","political"]} asked for "locality" gives "Kyiv"; malformed
        // entries are skipped.
        String value = "";

        // The last matching component wins
        for (int i = 0; i<components.length(); i++) {
            try {
                JSONObject component = components.getJSONObject(i);
                String name = component.getString("long_name");

                JSONArray types = component.getJSONArray("types");

                for (int j = 0; j<types.length(); j++) {
                    for(String kind: kinds)
                        if (types.getString(j).equals(kind)) {
                            value = name;
                        }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return value;
    }

    /**
     * Result contract used by the parsers: onSuccess gets a found address, onEmpty gets a push
     * with blank fields and usually the request point, and onError gets HTTP_TIMEOUT or
     * SERVER_ERROR.
     */
    public interface GeoCodingListener {
        void onSuccess(AddressPush push);
        /**
         * Besides no-result replies, this is also called for Google's "Unnamed Road" and for
         * Yandex members that are not a hit.
         */
        void onEmpty(AddressPush push);
        /**
         * Malformed JSON, a non-OK Google status and transport failures all arrive here as
         * SERVER_ERROR; HTTP_TIMEOUT comes only from onParse.
         */
        void onError(ServerFails faults);
    }

}
