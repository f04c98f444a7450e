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
 * Activates a promo code for the customer; the service adds the code's bonuses to the balance.
 * A refused code comes back as a failure code in text: "-1" no such code, "-2" already used,
 * "-3" any other refusal.
 */
public class BonusesByPromo extends OkAsyncQuery {
    /**
     * May be null; every callback below is skipped when it is.
     */
    private final OnPromoTaskListener mListener;
    /**
     * Set by onError so a late onParse after a transport failure reports a timeout instead of
     * parsing.
     */
    private boolean mTimeOut = false;

    /**
     * onSuccess gets the added amount as the service's text, onKostyle the service's own message,
     * and onFailed one of "-1", "-2" or "-3".
     */
    public interface OnPromoTaskListener {
        void onSuccess(String amount);

        void onKostyle(String message);

        void onFailed(String code);

        void onError(ServerFails fail);
    }

    /**
     * The code is sent as typed, an empty one included.
     */
    public BonusesByPromo(Options options, String promoCode, OnPromoTaskListener listener) {
        mListener = listener;

        Uri uri = options.getService().getServiceUri()
                .appendQueryParameter("command", "activate_promo")
                .appendQueryParameter("id_taxi", String.valueOf(options.getService().getId()))
                .appendQueryParameter("phone", options.getClient().getPhone())
                .appendQueryParameter("code", options.getClient().getCode())
                .appendQueryParameter("promo", promoCode)
                .build();
        getQuery(uri);
    }

    @Override
    protected void onParse(ResponseBody response, String raw_response, String ext, int code) {
        // A null body means no reply could be read, so it counts as a timeout, the same as a parse
        // arriving after onError.
        if (mTimeOut || raw_response == null) {
            if (mListener != null)
                mListener.onError(ServerFails.HTTP_TIMEOUT);
            return;
        }

        try {
            JSONObject promo = new JSONObject(raw_response).getJSONObject("activate_promo");
            // Without a listener there is nobody to tell, so the reply is read no further.
            if (mListener == null)
                return;

            if (promo.optInt("status", 0) == 1) {
                // The added amount is shown in a sentence; a reply without one carries the
                // service's own text, shown as it is.
                String amount = promo.optString("amount", "");
                if (!amount.isEmpty())
                    mListener.onSuccess(amount);
                else
                    mListener.onKostyle(promo.optString("message", ""));
                return;
            }

            // A missing error field reads as 0 and, like any value other than -1 or -2, is
            // reported as "-3".
            int error = promo.optInt("error", 0);
            if (error == -1 || error == -2)
                mListener.onFailed(String.valueOf(error));
            else
                mListener.onFailed("-3");
        } catch (JSONException e) {
            if (mListener != null)
                mListener.onError(ServerFails.SERVER_ERROR);
        }
    }

    @Override
    public void onError(IOException exception, int code) {
        // Only marks the query here; a later onParse then reports a timeout instead of reading a
        // body.
        mTimeOut = true;
        if (mListener != null)
            mListener.onError(ServerFails.SERVER_ERROR);
    }
}
