/*
 * Builds a get_history request from the TaxiService and Customer singletons and starts it in the
 * constructor, adding an order filter only when one is given. onParse reads the get_history object
 * and sends any status other than 1 through ServerFails.getWhichOne. Otherwise it turns the orders
 * and drivers arrays into two lists that are handed over side by side. A transport failure goes
 * through onError, which also sets mTimeOut so that a later onParse only reports a timeout.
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
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Driver;
import org.ta.easy.instances.History;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

/**
 * Fetches the customer's past rides, newest first, with the drivers who drove them; or one ride
 * when an order id is given. Each reply ends in exactly one callback: the lists, withoutHistory
 * for no rides, or onError.
 */
public class HistoryList extends OkAsyncQuery {
    private final OnHistoryListListener mListener;
    private boolean mTimeOut = false;

    public interface OnHistoryListListener {
        void onSuccess(List<History> histories, List<Driver> drivers);

        void withoutHistory();

        void onError(ServerFails fail);
    }

    public HistoryList(OnHistoryListListener listener) {
        // Delegates with 0, so no id_order parameter is sent.
        this(0, listener);
    }

    /**
     * Only the ride of orderId; 0 asks for the whole history.
     */
    public HistoryList(int orderId, OnHistoryListListener listener) {
        mListener = listener;
        TaxiService service = TaxiService.getInstance();

        Uri.Builder builder = service.getServiceUri()
                .appendQueryParameter("command", "get_history")
                .appendQueryParameter("id_taxi", String.valueOf(service.getId()))
                .appendQueryParameter("phone", Customer.getInstance().getPhone())
                .appendQueryParameter("code", Customer.getInstance().getCode());
        // A negative id is treated like 0: the filter is left out and the whole history is
        // requested.
        if (orderId > 0)
            builder.appendQueryParameter("id_order", String.valueOf(orderId));

        getQuery(builder.build());
    }

    @Override
    protected void onParse(ResponseBody response, String raw_response, String ext, int code) {
        if (mTimeOut || raw_response == null) {
            if (mListener != null)
                mListener.onError(ServerFails.HTTP_TIMEOUT);
            return;
        }

        try {
            JSONObject history = new JSONObject(raw_response).getJSONObject("get_history");
            // A missing status reads as 0 and counts as a refusal; a missing error code reaches
            // getWhichOne as 0.
            if (history.optInt("status", 0) != 1) {
                if (mListener != null)
                    mListener.onError(ServerFails.getWhichOne(history.optInt("error", 0)));
                return;
            }

            // Both arrays are required; if either key is missing, getJSONArray throws and the
            // reply ends as SERVER_ERROR, even when the other array was already read.
            JSONArray orders = history.getJSONArray("orders");
            List<History> histories = new ArrayList<>();
            for (int i = 0; i < orders.length(); i++) {
                histories.add(new History(orders.getJSONObject(i)));
            }
            JSONArray drivers = history.getJSONArray("drivers");
            List<Driver> driverList = new ArrayList<>();
            for (int i = 0; i < drivers.length(); i++) {
                driverList.add(new Driver(drivers.getJSONObject(i)));
            }

            if (mListener != null) {
                // The choice rests on orders alone: with no orders, withoutHistory is called and
                // any parsed drivers are dropped.
                if (histories.isEmpty())
                    mListener.withoutHistory();
                else
                    mListener.onSuccess(histories, driverList);
            }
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
