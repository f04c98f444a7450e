/*
 * Asks the chosen service for the customer's bonuses, using the customer's phone and code, and
 * turns the get_bonuses reply into listener calls. The request is sent from the constructor.
 * Replies arrive through onParse or onError, which share the mTimeOut flag. A good reply calls
 * onBalance, onLimits and onSuccessHistory in that order, and a failure calls onError instead.
 */
package org.ta.easy.queries.api;

import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.Bonus;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

/**
 * Fetches the customer's bonus balance, the limits of paying with bonuses and the bonus history.
 * The history comes last and also on an empty list, since it closes the caller's loading state.
 */
public class Bonuses extends OkAsyncQuery {
    private final OnBonusBalanceListener mListener;
    /**
     * Set by onError, after which onParse reports HTTP_TIMEOUT instead of reading the body.
     */
    private boolean mTimeOut = false;

    public interface OnBonusBalanceListener {
        void onBalance(double bonuses);

        void onLimits(double minPercent, double maxPercent, boolean is_lite);

        void onSuccessHistory(List<Bonus> bonuses);

        void onError(ServerFails fail);
    }

    public Bonuses(Options options, OnBonusBalanceListener listener) {
        mListener = listener;

        Uri uri = options.getService().getServiceUri()
                .appendQueryParameter("command", "get_bonuses")
                .appendQueryParameter("id_taxi", String.valueOf(options.getService().getId()))
                .appendQueryParameter("phone", options.getClient().getPhone())
                .appendQueryParameter("code", options.getClient().getCode())
                .build();
        // The query starts here, so the listener must already be set above.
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
            JSONObject bonuses = new JSONObject(raw_response).getJSONObject("get_bonuses");
            // A missing status counts as a refusal, and its error code is mapped by
            // ServerFails.getWhichOne, with 0 when absent.
            if (bonuses.optInt("status", 0) != 1) {
                if (mListener != null)
                    mListener.onError(ServerFails.getWhichOne(bonuses.optInt("error", 0)));
                return;
            }

            // The limits are percents of a ride's price.
            JSONObject limits = bonuses.getJSONObject("limits");
            // The whole history is parsed before any callback, so one malformed entry gives only
            // SERVER_ERROR and no balance or limits.
            JSONArray history = bonuses.getJSONArray("history");
            List<Bonus> list = new ArrayList<>();
            for (int i = 0; i < history.length(); i++) {
                list.add(new Bonus(history.getJSONObject(i)));
            }

            if (mListener != null) {
                // The balance is required and throws when absent, while the limits default to 0
                // and is_lite to false.
                mListener.onBalance(bonuses.getDouble("balance"));
                mListener.onLimits(limits.optDouble("min", 0), limits.optDouble("max", 0),
                        bonuses.optBoolean("is_lite", false));
                mListener.onSuccessHistory(list);
            }
        } catch (JSONException e) {
            if (mListener != null)
                mListener.onError(ServerFails.SERVER_ERROR);
        }
    }

    @Override
    public void onError(IOException exception, int code) {
        mTimeOut = true;
        // A transport failure is reported as SERVER_ERROR, unlike a null body, which is reported
        // as HTTP_TIMEOUT.
        if (mListener != null)
            mListener.onError(ServerFails.SERVER_ERROR);
    }
}
