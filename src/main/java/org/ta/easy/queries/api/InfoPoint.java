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
import org.ta.easy.instances.ModelPoint;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

/**
 * Fetches the service's pick-up places around a map point, nearest first, each with its distance
 * from that point. Whatever the outcome, onFinally (may be null) is told once afterwards, on the
 * main thread: the map looks up the address under its pin only then.
 */
public class InfoPoint extends OkAsyncQuery {
    private final OnPointMapListener mListener;
    private final OkAsyncQuery.OnFinallyQuery mOnFinally;
    /**
     * Kept so each point's distance is measured from the same center that was queried.
     */
    private final LatLng mCenter;
    /**
     * Set by onError so a late onParse after a transport failure reports a timeout instead of
     * parsing.
     */
    private boolean mTimeOut = false;
    /**
     * Makes sure onFinally is told at most once per query.
     */
    private boolean mFinished = false;

    public interface OnPointMapListener {
        void onPointsFound(List<ModelPoint> points);

        void onPointsEmpty();

        void onError(ServerFails fail);
    }

    /**
     * onFinally may be null. The listener may be null too, and then only onFinally is told.
     */
    public InfoPoint(Options options, LatLng center, OnPointMapListener listener, OkAsyncQuery.OnFinallyQuery onFinally) {
        mListener = listener;
        mOnFinally = onFinally;
        mCenter = center;

        Uri uri = options.getService().getServiceUri()
                .appendQueryParameter("command", "get_points")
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
            // The timeout path finishes too, so the map's address lookup is not left waiting.
            finish();
            return;
        }

        try {
            JSONObject json = new JSONObject(raw_response);
            // A missing get_points key throws in getJSONObject below and ends as SERVER_ERROR.
            JSONArray array = json.optJSONArray("get_points");
            // A refusal comes as an object with status and error instead of the list.
            if (array == null) {
                if (mListener != null)
                    mListener.onError(ServerFails.getWhichOne(json.getJSONObject("get_points").optInt("error", 0)));
            } else {
                List<ModelPoint> points = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    // An entry that is not an object fails the whole reply; no partial list is
                    // handed on.
                    points.add(new ModelPoint(array.getJSONObject(i), mCenter));
                }
                if (mListener != null) {
                    if (points.isEmpty())
                        mListener.onPointsEmpty();
                    else
                        mListener.onPointsFound(points);
                }
            }
        } catch (JSONException e) {
            if (mListener != null)
                mListener.onError(ServerFails.SERVER_ERROR);
        }
        // Reached after the list, the refusal and the parse error alike, so every path out of
        // onParse finishes.
        finish();
    }

    @Override
    public void onError(IOException exception, int code) {
        // Only marks the query and reports here; a later onParse then reports a timeout.
        mTimeOut = true;
        if (mListener != null)
            mListener.onError(ServerFails.SERVER_ERROR);
        finish();
    }

    /**
     * A failed HTTP status reaches both onError and onParse, so onFinally is told only the first
     * time.
     */
    private void finish() {
        // The flag is set before the callback, so a finish called again from inside onFinish does
        // nothing.
        if (mOnFinally != null && !mFinished) {
            mFinished = true;
            mOnFinally.onFinish();
        }
    }
}
