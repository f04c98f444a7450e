/*
 * Builds one evaluate_order request from the service and client in Options plus an Evaluate
 * holder, sends it in the constructor, and turns the reply into a single listener call. Fill in
 * the Evaluate with the order id, rate and comment before passing it in: its values are read into
 * the URI once, and later changes to the holder are never sent. Transport failures arrive in
 * onError and set mTimeOut, which makes any later onParse report a timeout instead of reading the
 * body.
 */
package org.ta.easy.queries.api;

import android.net.Uri;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

/**
 * Sends the customer's rating of a finished ride, with an optional comment.
 */
public class EvaluateDriver extends OkAsyncQuery {
    private final OnEvaluateOrderListener mListener;
    /**
     * Written by onError and read by onParse; nothing shown resets it, so once true it stays true
     * for this query object.
     */
    private boolean mTimeOut = false;

    public interface OnEvaluateOrderListener {
        void onSuccess(int status, int order_status, String message);

        void onError(ServerFails fail);
    }

    /**
     * The rating of one order: the rate (0 to 5) and the comment, empty until set.
     */
    public static class Evaluate {
        private final int mOrderId;
        /**
         * Defaults to 0 when setRate is never called, and that 0 is sent as the rate.
         */
        private int mRate;
        private String mComment = "";

        public Evaluate(int orderId) {
            mOrderId = orderId;
        }

        public int getOrderId() {
            return mOrderId;
        }

        public int getRate() {
            return mRate;
        }

        /**
         * No range check here; the value is sent as given.
         */
        public void setRate(int rate) {
            mRate = rate;
        }

        public String getComment() {
            return mComment;
        }

        /**
         * The comment becomes a query parameter, so Uri.Builder encodes its spaces and
         * punctuation; an unset comment goes out as an empty parameter.
         */
        public void setComment(String comment) {
            mComment = comment;
        }
    }

    public EvaluateDriver(Options options, Evaluate evaluate, OnEvaluateOrderListener listener) {
        mListener = listener;

        Uri uri = options.getService().getServiceUri()
                .appendQueryParameter("command", "evaluate_order")
                .appendQueryParameter("id_taxi", String.valueOf(options.getService().getId()))
                .appendQueryParameter("phone", options.getClient().getPhone())
                .appendQueryParameter("code", options.getClient().getCode())
                .appendQueryParameter("id_order", String.valueOf(evaluate.getOrderId()))
                .appendQueryParameter("rate", String.valueOf(evaluate.getRate()))
                .appendQueryParameter("comment", evaluate.getComment())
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
            JSONObject evaluate = new JSONObject(raw_response).getJSONObject("evaluate_order");
            int status = evaluate.optInt("status", 0);
            if (mListener != null) {
                // Only status 1 counts as accepted, so the status handed to onSuccess is always 1;
                // order_status falls back to 0 and message to an empty string when absent.
                if (status == 1)
                    mListener.onSuccess(status, evaluate.optInt("order_status", 0), evaluate.optString("message", ""));
                else
                    mListener.onError(ServerFails.getWhichOne(evaluate.optInt("error", 0)));
            }
        } catch (JSONException e) {
            // Covers a body that is not JSON or that lacks the evaluate_order object.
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
