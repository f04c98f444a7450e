package org.ta.easy.queries.api;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.bd.EventNotifications;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.Requirements;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceInfo;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.instances.TaxiServiceTariffs;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.base.BaseHelper;
import org.ta.easy.utils.base.UserTable;
import org.ta.easy.utils.net.OkAsyncQuery;

/**
 * Signs the current customer in to the chosen service with its phone and code; the first command
 * sent to a newly chosen service. The reply carries everything the service tells the app once:
 * its api level and event notices (kept on the TaxiService singleton here), then settings,
 * tariffs, info and top addresses, handed to the listener before the outcome, so the outcome's
 * screen finds them in place.
 */
public class Authorization extends OkAsyncQuery {
    /**
     * May be null. Every callback is guarded, and the profile is still stored without a listener.
     */
    private final OnAuthorizeTaskListener mListener;
    private final Context mContext;
    /**
     * Set by onError so a late onParse after a transport failure reports a timeout instead of
     * parsing.
     */
    private boolean mTimeOut = false;

    public interface OnAuthorizeTaskListener {
        void onSuccess(Order order, boolean is_active_order);

        void onProfileEmpty(Requirements requirements, Customer customer);

        void onServiceTariffs(TaxiServiceTariffs taxiServiceTariffs);

        void onTopOrders(List<AddressPush> top, List<AddressPush> top_to);

        void onServiceSettings(LatLng CENTER_CITY, TaxiServiceSettings settings, double distance_within_the_city,
                               String currency, boolean cashless_payment);

        void onServiceInfo(TaxiServiceInfo taxiServiceInfo);

        void onUnRated(int order_id);

        void onUnPaid(Order order);

        void onError(ServerFails fail);

        void onNotAuthorized(String error_message, String info);

        void onComplete();
    }

    /**
     * The request is sent from the constructor. The TaxiService and Customer singletons must
     * already hold the chosen service and the rider's phone and code.
     */
    public Authorization(Context context, String fcmId, OnAuthorizeTaskListener listener) {
        mListener = listener;
        mContext = context;
        TaxiService service = TaxiService.getInstance();

        Uri.Builder builder = service.getServiceUri()
                .appendQueryParameter("command", "authorization")
                .appendQueryParameter("id_taxi", String.valueOf(service.getId()))
                .appendQueryParameter("phone", Customer.getInstance().getPhone())
                .appendQueryParameter("code", Customer.getInstance().getCode());
        // The push token goes along only once the messaging service has stored one.
        if (fcmId != null)
            builder.appendQueryParameter("push_token", fcmId);

        getQuery(builder.build());
    }

    @Override
    protected void onParse(ResponseBody response, String raw_response, String ext, int code) {
        // This path reports HTTP_TIMEOUT and ends without onComplete.
        if (mTimeOut || raw_response == null) {
            if (mListener != null)
                mListener.onError(ServerFails.HTTP_TIMEOUT);
            return;
        }

        try {
            JSONObject json = new JSONObject(raw_response);
            // Every later query picks its protocol by this level, so it is taken from any reply,
            // a refusal included.
            if (json.has("api"))
                TaxiService.getInstance().setApi(json.getString("api"));

            // A reply without this block throws JSONException, which gives SERVER_ERROR and then
            // onComplete.
            JSONObject auth = json.getJSONObject("authorization");
            if (auth.optInt("status", 0) != 1) {
                // A missing error code reads as 0.
                ServerFails fail = ServerFails.getWhichOne(auth.optInt("error", 0));
                if (mListener != null) {
                    // An unknown phone or a wrong code sends the rider back to sign in.
                    if (fail == ServerFails.NOT_AUTHORIZED)
                        mListener.onNotAuthorized(auth.optString("error_data", ""), auth.optString("info", ""));
                    else
                        mListener.onError(fail);
                    mListener.onComplete();
                }
                return;
            }

            // Gson reads the whole authorization block and takes only the fields
            // EventNotifications declares; the rest is ignored.
            TaxiService.getInstance().setEventNotifications(
                    new Gson().fromJson(auth.toString(), EventNotifications.class));

            // The customer block carries no code, so the rider's own code is put back before the
            // profile and invite code replace the shared customer.
            JSONObject customerJson = auth.getJSONObject("customer");
            customerJson.put("code", Customer.getInstance().getCode());
            Customer customer = new Customer(customerJson);
            Customer.getInstance().changeClient(customer);
            // The rider's row takes the profile the service holds, as ProfileEdit stores it, so
            // the screens that read the user table show it after a sign-in on a fresh install.
            ContentValues values = new ContentValues();
            // The ID column gets the service id.
            values.put(UserTable.Columns.ID, TaxiService.getInstance().getId());
            values.put(UserTable.Columns.PHONE, customer.getPhone());
            values.put(UserTable.Columns.CODE, customer.getCode());
            values.put(UserTable.Columns.FNAME, customer.getFname());
            values.put(UserTable.Columns.LNAME, customer.getLname());
            values.put(UserTable.Columns.MNAME, customer.getMname());
            values.put(UserTable.Columns.EMAIL, customer.getEmail());
            // Written before the listener check, so the stored profile is updated even when no one
            // listens.
            new BaseHelper(mContext).addUser(values);

            // Without a listener, nothing after the profile is read.
            if (mListener == null)
                return;

            JSONObject settings = auth.getJSONObject("settings");
            // The city centre is handed on only when the service sends one.
            LatLng center = settings.has("lat") && settings.has("lng")
                    ? new LatLng(settings.getDouble("lat"), settings.getDouble("lng")) : null;
            // A missing distance reads as 1. Currency and cashless payment fall back to the values
            // already on the TaxiService singleton.
            mListener.onServiceSettings(center, new TaxiServiceSettings(settings),
                    settings.optDouble("distance_within_the_city", 1),
                    settings.optString("currency", TaxiService.getInstance().getCurrency()),
                    settings.optBoolean("use_cashless_payment", TaxiService.getInstance().getCashless()));
            // A missing tariffs or service_info block throws here, after onServiceSettings has
            // already been called. The listener then gets onError(SERVER_ERROR) and onComplete.
            mListener.onServiceTariffs(new TaxiServiceTariffs(auth.getJSONObject("tariffs")));
            mListener.onServiceInfo(new TaxiServiceInfo(auth.getJSONObject("service_info")));
            // Top stops come as create_order sends its stops.
            mListener.onTopOrders(Order.getRoadFromJson(auth.optJSONArray("top")),
                    Order.getRoadFromJson(auth.optJSONArray("top_to")));

            // 0 or absent means there is no unrated order. This is reported before the outcome.
            int unrated = auth.optInt("unrated_order", 0);
            if (unrated > 0)
                mListener.onUnRated(unrated);

            // One outcome only: an empty profile first, then an unpaid ride, then the running
            // order. A JSON null order reads as none.
            JSONObject unpaid = auth.optJSONObject("unpaid_order");
            JSONObject active = auth.optJSONObject("active_order");
            // profile_empty requires a "requirements" object; without one, the reply fails as
            // SERVER_ERROR.
            if (auth.optBoolean("profile_empty", false))
                mListener.onProfileEmpty(new Requirements(auth.getJSONObject("requirements")), customer);
            else if (unpaid != null)
                mListener.onUnPaid(new Order(unpaid));
            else if (active != null)
                mListener.onSuccess(new Order(active), true);
            else
                mListener.onSuccess(null, false);
            // Last call on every path that parsed a reply.
            mListener.onComplete();
        } catch (JSONException e) {
            if (mListener != null) {
                mListener.onError(ServerFails.SERVER_ERROR);
                mListener.onComplete();
            }
        }
    }

    @Override
    public void onError(IOException exception, int code) {
        mTimeOut = true;
        if (mListener != null) {
            mListener.onError(ServerFails.SERVER_ERROR);
            mListener.onComplete();
        }
    }
}
