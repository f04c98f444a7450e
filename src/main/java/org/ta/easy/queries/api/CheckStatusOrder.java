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
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.OrderStatus;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.utils.net.OkAsyncQuery;

/**
 * One poll of an order's status. A reply hands on the updated order, then its route, then the
 * status, in that order, so the status handling finds the latest order. A failed poll calls
 * nothing back; the next poll tries again.
 */
public class CheckStatusOrder extends OkAsyncQuery {
    private final OnStatusOrderListener mListener;
    private final Order mOrder;
    /**
     * Set by onError so a late onParse after a transport failure is dropped.
     */
    private boolean mTimeOut = false;

    /**
     * On each good poll all three are called once, in the order declared. onRoute gets an empty
     * list, never null, when the reply has no route.
     */
    public interface OnStatusOrderListener {
        void onSuccess(Order order);

        void onRoute(List<LatLng> route);

        void onStatusChange(OrderStatus status, boolean evaluate);
    }

    public CheckStatusOrder(Order order, OnStatusOrderListener listener) {
        mListener = listener;
        mOrder = order;
        TaxiService service = TaxiService.getInstance();

        Uri uri = service.getServiceUri()
                .appendQueryParameter("command", "get_order_status")
                .appendQueryParameter("id_taxi", String.valueOf(service.getId()))
                .appendQueryParameter("phone", Customer.getInstance().getPhone())
                .appendQueryParameter("code", Customer.getInstance().getCode())
                .appendQueryParameter("id_order", String.valueOf(order.getIdOrder()))
                .build();
        getQuery(uri);
    }

    @Override
    protected void onParse(ResponseBody response, String raw_response, String ext, int code) {
        // With no listener nothing could use the result, so the reply is not read.
        if (mTimeOut || raw_response == null || mListener == null)
            return;

        try {
            JSONObject status = new JSONObject(raw_response).getJSONObject("get_order_status");
            // A status other than 1, or none at all, is a failed poll and is dropped without a
            // callback.
            if (status.optInt("status", 0) != 1)
                return;

            Order order = new Order(status);
            // The rating and payment screens take the id from this order.
            if (order.getIdOrder() == 0)
                order.setIdOrder(mOrder.getIdOrder());

            // order_status is the ordinal of OrderStatus; a number out of its range is UNKNOWN.
            int ordinal = status.optInt("order_status", 0);
            // A missing order_status reads as 0, so it becomes the first OrderStatus constant, not
            // UNKNOWN. Any negative number or one past the last ordinal becomes UNKNOWN.
            OrderStatus orderStatus = ordinal >= 0 && ordinal < OrderStatus.values().length
                    ? OrderStatus.values()[ordinal] : OrderStatus.UNKNOWN;

            List<LatLng> route = new ArrayList<>();
            JSONArray points = status.optJSONArray("route");
            if (points != null) {
                // A point that is not an object or lacks lat or lng throws here. The whole poll is
                // then dropped, so no listener sees a partial route.
                for (int i = 0; i < points.length(); i++) {
                    JSONObject point = points.getJSONObject(i);
                    route.add(new LatLng(point.getDouble("lat"), point.getDouble("lng")));
                }
            }

            mListener.onSuccess(order);
            mListener.onRoute(route);
            // A missing flag means the ride may be rated.
            mListener.onStatusChange(orderStatus, status.optBoolean("evaluate", true));
        } catch (JSONException e) {
            // A reply that cannot be read counts as a failed poll.
        }
    }

    @Override
    public void onError(IOException exception, int code) {
        // No callback here. The poll just ends, and the next one tries again.
        mTimeOut = true;
    }
}
