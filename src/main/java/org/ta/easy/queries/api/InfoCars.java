/*
 * Builds a get_cars request from the service and client in Options and the map centre, starts it
 * in the constructor, and turns the reply into one listener call. The get_cars key is read either
 * as an array of cars or as a refusal object, and its shape decides which path runs. onError marks
 * mTimeOut, so a later onParse reports a timeout instead of parsing.
 */
package org.ta.easy.queries.api;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.Driver;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

/**
 * Fetches the cars to draw on the map around a point: the free cars nearby, or the customer's own
 * car while an order runs. The list is never null; an empty one clears the car markers.
 */
public class InfoCars extends OkAsyncQuery {
    private final OnCarPositionListener mListener;
    private boolean mTimeOut = false;

    public interface OnCarPositionListener {
        void onSuccess(List<Driver> cars);

        void onError(ServerFails fail);
    }

    public InfoCars(Options options, LatLng center, OnCarPositionListener listener) {
        mListener = listener;

        // The centre goes out through String.valueOf, which keeps a dot as the decimal separator
        // whatever the device locale, so 50.45 is sent as "50.45".
        Uri uri = options.getService().getServiceUri()
                .appendQueryParameter("command", "get_cars")
                .appendQueryParameter("id_taxi", String.valueOf(options.getService().getId()))
                .appendQueryParameter("phone", options.getClient().getPhone())
                .appendQueryParameter("code", options.getClient().getCode())
                .appendQueryParameter("lat", String.valueOf(center.latitude))
                .appendQueryParameter("lng", String.valueOf(center.longitude))
                .build();
        getQuery(uri);
    }

    @Override
    protected void onParse(ResponseBody response, String raw_response, String ext, int code) {
        if (mTimeOut || raw_response == null) {
            if (mListener != null)
                mListener.onError(ServerFails.HTTP_TIMEOUT);
            return;
        }

        try {
            JSONObject json = new JSONObject(raw_response);
            // optJSONArray returns null both for a refusal object and for a reply without
            // get_cars; in the second case getJSONObject below throws and the reply ends as
            // SERVER_ERROR.
            JSONArray array = json.optJSONArray("get_cars");
            // A refusal comes as an object with status and error instead of the list.
            if (array == null) {
                if (mListener != null)
                    mListener.onError(ServerFails.getWhichOne(json.getJSONObject("get_cars").optInt("error", 0)));
                return;
            }

            List<Driver> cars = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // A Driver is built from each element in array order; an element that is not an
                // object makes getJSONObject throw, which ends the whole reply as SERVER_ERROR
                // with no partial list.
                cars.add(new Driver(array.getJSONObject(i)));
            }
            if (mListener != null)
                mListener.onSuccess(cars);
        } catch (JSONException e) {
            if (mListener != null)
                mListener.onError(ServerFails.SERVER_ERROR);
        }
    }

    @Override
    public void onError(IOException exception, int code) {
        mTimeOut = true;
        if (mListener != null)
            mListener.onError(ServerFails.SERVER_ERROR);
    }
}
