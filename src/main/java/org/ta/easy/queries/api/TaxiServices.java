/*
 * Fetches the list of taxi companies from the dispatch server and hands it to a listener as
 * TaxiService objects. The constructor builds the request URL and passes it straight to getQuery.
 * Results come back through two overridden callbacks. onParse turns the JSON body into a list or
 * an error. onError reports a transport failure and then calls onCacheRead. The mTimeOut flag is
 * set by onError and read by onParse, and it is the only state the two callbacks share.
 */
package org.ta.easy.queries.api;

import android.net.Uri;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

public class TaxiServices extends OkAsyncQuery {
    /**
     * May be null. Every callback below checks it before use, so with a null listener the results
     * are simply dropped.
     */
    private final OnTaxiServiceTaskListener mListener;
    /**
     * Set once onError has run. After that, onParse reports HTTP_TIMEOUT instead of parsing.
     */
    private boolean mTimeOut = false;

    /**
     * onParse calls either onSuccess or onError, once. The transport failure path calls onError
     * and then onCacheRead.
     */
    public interface OnTaxiServiceTaskListener {
        void onSuccess(List<TaxiService> results);

        void onError(ServerFails error);

        void onCacheRead();
    }

    public TaxiServices(LatLng currentCenter, OnTaxiServiceTaskListener listener) {
        mListener = listener;

        // encodedPath replaces whatever path the parsed base has. The result is
        // /taxi_list/taxi_list_client.php with get_taxi_list=1 and json_view=1.
        Uri.Builder builder = Uri.parse("https://dispatch.example")
                .buildUpon()
                .encodedPath(String.format("/taxi_list/%s", "taxi_list_client.php"))
                .appendQueryParameter("get_taxi_list", "1")
                .appendQueryParameter("json_view", "1");
        // Without a map center, no lat/lng is sent. With a center at (50.45, 30.52), the query
        // ends in lat=50.45&lng=30.52.
        if (currentCenter != null) {
            builder.appendQueryParameter("lat", String.valueOf(currentCenter.latitude))
                    .appendQueryParameter("lng", String.valueOf(currentCenter.longitude));
        }
        Log.e("dgpfdgofdog", builder.build().toString());
        // The request is issued from the constructor, which is why mListener is assigned first
        // above.
        getQuery(builder.build().toString());
    }

    @Override
    protected void onParse(ResponseBody response, String raw_response, String ext, int code) {
        // A null body is reported as a timeout, and so is any response arriving after onError has
        // run.
        if (mTimeOut || raw_response == null) {
            if (mListener != null) {
                mListener.onError(ServerFails.HTTP_TIMEOUT);
            }
            return;
        }

        List<TaxiService> list = new ArrayList<TaxiService>();
        try {
            // getJSONArray throws JSONException when taxi_list is missing or is not an array. The
            // catch below turns that into SERVER_ERROR.
            JSONArray array = new JSONObject(raw_response).getJSONArray("taxi_list");

            if (array == null) {
                if (mListener != null) {
                    mListener.onError(ServerFails.SERVER_ERROR);
                }
                return;
            }

            // Each element must be a JSON object. One bad element throws and discards the whole
            // list, so the listener never receives a partial result.
            for (int i = 0; i < array.length(); i++) {
                list.add(new TaxiService(array.getJSONObject(i)));
            }

            // An empty list goes to onSuccess as well; the listener decides what no company means.
            if (mListener != null) {
                mListener.onSuccess(list);
            }
        } catch (JSONException e) {
            if (mListener != null) {
                mListener.onError(ServerFails.SERVER_ERROR);
            }
        }
    }

    @Override
    public void onError(IOException exception, int code) {
        // Marks the query as failed, so a later onParse reports an error instead of a list.
        mTimeOut = true;
        if (mListener != null) {
            // A status from 200 to 300 inclusive counts as a server fault. Any other code, for
            // example 500 or 0, gives HTTP_OTHER.
            if (code >= 200 && code <= 300) {
                mListener.onError(ServerFails.SERVER_ERROR);
            } else {
                mListener.onError(ServerFails.HTTP_OTHER);
            }
            // Comes after the error, so the listener sees the failure before it is asked to read
            // its cache.
            mListener.onCacheRead();
        }
    }
}
