/*
 * Resolves a stored place ID into a full address by running an asynchronous Google place details
 * request and handing the result to a listener. The constructor sends the request at once. A
 * response arrives in onParse, which passes the JSON to autoCompleteByGoogle, while transport
 * failures arrive in onError. A timeout flag set by onError makes onParse report a timeout instead
 * of parsing any later response.
 */
package org.ta.easy.queries;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.queries.mapping.GoogleApi;
import org.ta.easy.utils.net.OkAsyncQuery;

public class GoogleGeoByPlace extends OkAsyncQuery {

    public interface OnRequestListener {
        void onError(ServerFails error);
        void onSuccess(AddressPush address);
    }

    private final OnRequestListener mListener;
    private boolean mTimeOut = false;

    public GoogleGeoByPlace(TaxiServiceSettings settings, AddressPush place, OnRequestListener listener) {
        mListener = listener;

        // With null settings or a null place no request is sent, so the listener is never called.
        if (settings == null || place == null) return;

        getQuery(new GoogleApi(settings.getMapKey())
                .setLanguage(null)
                .getPlaceDetails(place.getPlaceId()));
    }

    @Override
    protected void onParse(ResponseBody body, String response, String ext, int code) {

        // Once onError has set the timeout flag, a response that still arrives is reported as
        // HTTP_TIMEOUT rather than parsed.
        if (mTimeOut || response == null) {
            if (mListener != null)
                mListener.onError(ServerFails.HTTP_TIMEOUT);
            return;
        }

        autoCompleteByGoogle(response);
    }

    @Override
    public void onError(IOException e, int code) {
        // The flag is set before notifying so that a late onParse sees it.
        mTimeOut = true;

        if (mListener != null)
            mListener.onError(ServerFails.SERVER_ERROR);
    }

    private void autoCompleteByGoogle(String json_raw) {

        try {

            JSONObject root = new JSONObject(json_raw);
            // A non-OK status is reported as a server error.
            if (!root.getString("status").equals("OK")) {
                if (mListener != null)
                    mListener.onError(ServerFails.SERVER_ERROR);
                return;
            }

            JSONObject result = root.getJSONObject("result");

            JSONArray address = result.getJSONArray("address_components");
            JSONObject location = result.getJSONObject("geometry")
                    .getJSONObject("location");

            /* google point */
            double lat = location.getDouble("lat");
            double lng = location.getDouble("lng");

            /* create point */
            AddressPush push = new AddressPush();
            push.setDataType(2);

            if (!result.isNull("types")) {

                JSONArray types = result.getJSONArray("types");

                // Only the types establishment, point_of_interest, airport and park give the point
                // a name. The scan stops at the first matching entry, and optString does not throw
                // when the name key is absent.
                for (int i = 0; i < types.length(); i++) {

                    String type = types.getString(i);

                    if (type.equals("establishment")) {
                        push.setPoint(result.optString("name"));
                        break;
                    }

                    if (type.equals("point_of_interest")
                            || type.equals("airport")
                            || type.equals("park")) {
                        push.setPoint(result.optString("name"));
                        break;
                    }
                }
            }

            /* adjust data */
            push.setCity(IncompleteAddress.find_name_from_google_json("locality", address));
            push.setStreet(IncompleteAddress.find_name_from_google_json("route", address));
            push.setHouse(IncompleteAddress.find_name_from_google_json("street_number", address));
            push.setPostalCode(IncompleteAddress.find_name_from_google_json("postal_code", address));
            push.setLatitude(lat);
            push.setLongitude(lng);

            /* notify finish */
            if (mListener != null)
                mListener.onSuccess(push);
        }
        catch (JSONException e) {
            // A missing key or wrong value type anywhere above, such as status, result, geometry
            // or lat, ends up here. The listener then gets a server error and no partly built
            // push.
            if (mListener != null)
                mListener.onError(ServerFails.SERVER_ERROR);
        }
    }
}
