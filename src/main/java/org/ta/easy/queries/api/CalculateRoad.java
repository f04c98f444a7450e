/*
 * Requests a taxi trip's price and route for the current order and reports the outcome through
 * OnCalculateCostListener. The constructor starts the whole request. When TaxiService reports an
 * api value of 52 or more, it posts a set_route JSON command with the order's points and keeps
 * that reply in setRouteReply and Distance. Only from that reply's success callback does it post
 * get_price with the returned route id. Otherwise it builds one pre_calculation url and hands it
 * to getQuery, and onParse reads that reply. Both reply handlers turn the server JSON into the
 * same order of listener calls, ending in onSuccess with a new Order that carries distance and
 * cost.
 */
package org.ta.easy.queries.api;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceTariffs;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncPost;
import org.ta.easy.utils.net.OkAsyncQuery;

/**
 * Each instance serves one request: all work starts in the constructor, and the listener, timeout
 * flag and set_route reply belong to that instance.
 */
public class CalculateRoad extends OkAsyncQuery {

    /**
     * Read once in the constructor from TaxiService to choose between the two request flows;
     * nothing else in the class reads it.
     */
    int api = 0;

    /**
     * On a parsed reply, the warning callbacks onCostError, onDistanceError and onRouteError do
     * not stop the later ones, so onSuccess can still follow them.
     */
    public interface OnCalculateCostListener{
        /**
         * discountValue is -1.0 when the reply has no discount, and discountType is true only for
         * discount type 1. days, hoursLeft and minutesLeft split the route duration, so hours stay
         * under 24 and minutes under 60. All three are zero when hasDuration is false.
         */
        void onSuccess(Order order,
                       double discountValue,
                       boolean discountType,
                       boolean hasDuration,
                       int daysLeft,
                       long hoursLeft,
                       long minutesLeft);

        /**
         * Receives HTTP_TIMEOUT for a null reply or a set timeout flag, and SERVER_ERROR for
         * failed posts, base query errors or unreadable reply JSON.
         */
        void onError(ServerFails fails);
        void onRouteListUpdate(ArrayList<LatLng> latLngs);
        void onRouteError();
        void onCostError();
        void onDistanceError();
        /**
         * Arguments arrive as the minimum bonus limit, the total bonus, the maximum limit and,
         * last, the usable amount the server reports; any missing value comes as zero.
         */
        void onBonus(double bonus_min_limit, double bonus_all,double bonus_max_limit, double bonus_use);
        /**
         * Called only when the reply contains propose_price; price is the same computed cost that
         * is set on the order, and a missing step or limit comes as zero.
         */
        void onProposePrice(boolean enabled, double bonus_min_limit, double bonus_max_limit, double price, double propose_step);

    }

    /**
     * Set only in onError; once it is true, both reply handlers report HTTP_TIMEOUT instead of
     * parsing.
     */
    private boolean mTimeOut = false;
    /**
     * May be null; every listener call in this class is guarded by a null check.
     */
    private final OnCalculateCostListener mListener;

    /**
     * Sends the request at once. ctx must be an Activity, because the api 52+ callbacks cast it to
     * post work to the UI thread, and any other Context throws ClassCastException there.
     */
    public CalculateRoad(Context ctx, Options options, OnCalculateCostListener listener) {

        api = TaxiService.getInstance().getApi();

        if (api >= 52 ){
            mListener = listener;

            // With an empty tariff list the default car type stays the empty string; otherwise the
            // first tariff's car type is the default.
            List<TaxiServiceTariffs.Tariff> tariffList = options.getService().getTariffsList();

            String tariff = "";

            if (tariffList.size() > 0){
                tariff = tariffList.get(0).getCarType();
            }

            int useBonus = options.getOrder().isUseBonus() ? 1 : 0;
            String carType = tariff;

            // A non-null, non-empty tariff chosen on the order overrides the service default.
            if (options.getOrder().getTariffCar() != null && !options.getOrder().getTariffCar().isEmpty()) {
                carType = options.getOrder().getTariffCar();
            }

            // Copied into a final local so the nested get_price callback can read it.
            final String finalCarType = carType;

            List<LatLng> arrayList = new ArrayList<LatLng>();
            for (int i = 0;i<options.getOrder().getRoad().size();i++){
                arrayList.add(new LatLng(options.getOrder().getRoad().get(i).getLatitude(), options.getOrder().getRoad().get(i).getLongitude()));
            }
            // The number of points sent is recorded on TaxiService alongside the route.
            TaxiService.getInstance().setSizeId_route(arrayList.size());
            JSONArray jsArray = new JSONArray();
            JSONObject crd = new JSONObject();
            JSONObject json = new JSONObject();

            // Each point becomes an object with numeric lat and lng, e.g. a point at 50.45, 30.52
            // becomes {"lat":50.45,"lng":30.52}.
            try {
                for (int i = 0; i < arrayList.size(); i++) {
                    crd = new JSONObject();
                    crd.put("lat",arrayList.get(i).latitude);
                    crd.put("lng",arrayList.get(i).longitude);
                    jsArray.put(crd);
                }
                json.put("command", "set_route");
                json.put("id_taxi",TaxiService.getInstance().getId());
                json.put("phone", Customer.getInstance().getPhone());
                json.put("code", Customer.getInstance().getCode());
                json.put("points", jsArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String URL = String.format(String.format("https://%s/taxi/client_app/get_taxi_light.php", TaxiService.getInstance().getIp()));
            // The exact set_route body is kept on TaxiService as well as being sent.
            TaxiService.getInstance().setPostJson(json.toString());
            OkAsyncPost post = new OkAsyncPost(URL);
            post.addHeader("Content-Type", "application/json");
            post.addBodyString(json.toString());
            post.doRequest(new OkAsyncPost.CustomCallback() {
                @Override
                public void onSucess(final String response) {

                    try {
                        JSONObject mainObject = new JSONObject(response);
                        // setRouteReply holds the set_route reply and is read again later in the
                        // get_price callback for duration and route.
                        setRouteReply = new JSONObject(String.valueOf(mainObject.getJSONObject("set_route")));
                        try {
                            // The server distance is in metres and is kept as kilometre text:
                            // "2500" becomes "2.5". A missing or non-numeric value leaves "0".
                            double metres = Double.parseDouble(setRouteReply.getString("distance"));
                            Distance = String.valueOf(metres / 1000);
                        }catch (Exception e){
                            Distance = "0";
                        }

                        // The route id is stored on TaxiService and read back from there for the
                        // get_price request.
                        TaxiService.getInstance().setId_route(setRouteReply.getString("id"));
                    } catch (JSONException ex) {
                        // A set_route reply that cannot be read, or has no route id, is a failed
                        // price, and no get_price is sent for it.
                        ex.printStackTrace();
                        ((Activity) ctx).runOnUiThread(mPostFailed);
                        return;
                    }

                    // The second request is sent only from inside the set_route success callback,
                    // so get_price always runs after set_route. A failed set_route or get_price
                    // post reaches the listener as SERVER_ERROR.
                    String URL2 = String.format("https://%s/taxi/client_app/get_taxi_light.php", TaxiService.getInstance().getIp());

                    JSONObject json = new JSONObject();

                    try {

                        json.put("command", "get_price");
                        json.put("id_taxi",TaxiService.getInstance().getId());
                        json.put("phone", Customer.getInstance().getPhone());
                        json.put("code", Customer.getInstance().getCode());
                        json.put("id_route", TaxiService.getInstance().getId_route());
                        // Payment type maps to 0 for cash, 1 for cashless and 2 for card payment;
                        // any other type falls back to 0.
                        switch (options.getOrder().getPaymentType()) {
                            case CASH: {
                                json.put("pay_type", 0);
                                break;
                            }
                            case CASHLESS: {
                                json.put("pay_type", 1);
                                break;
                            }
                            case PAY_CARD: {
                                json.put("pay_type", 2);
                                break;
                            }
                            default: {
                                json.put("pay_type", 0);
                                break;
                            }
                        }
                        json.put("tariff", finalCarType);
                        // Sent as a JSON boolean here, while the pre_calculation flow sends the
                        // text 0 or 1.
                        json.put("use_bonuses", useBonus != 0);
                        JSONArray jsArray = new JSONArray();
                        // Extra tariff ids go as a JSON array of integers, which is empty when
                        // none are chosen.
                        for (Integer s : options.getOrder().getTariffAdditional()) {
                            jsArray.put(s);
                        }

                        json.put("tariff_add", jsArray);

                        // advanced is added only for pre-orders, using the text from the pre-order
                        // time's toString.
                        if (options.getOrder().getPreOrderTime().isPreOrder()) {
                            json.put("advanced", options.getOrder().getPreOrderTime().toString());
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String URL = String.format(URL2);

                    OkAsyncPost post = new OkAsyncPost(URL);
                    post.addHeader("Content-Type", "application/json");
                    post.addBodyString(json.toString());
                    post.doRequest(new OkAsyncPost.CustomCallback() {
                        @Override
                        public void onSucess(final String response) {

                            final Activity act = (Activity) ctx;

                            // The Thread object is only passed as a Runnable, so its run executes
                            // on the UI thread and no new thread is started.
                            act.runOnUiThread(new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // A null body or an earlier base query error ends handling
                                    // with HTTP_TIMEOUT and no other callbacks.
                                    if (mTimeOut || response == null) {
                                        if (mListener != null)
                                            mListener.onError(ServerFails.HTTP_TIMEOUT);

                                        return;
                                    }

                                    try {

                                        Order newOrder = new Order();
                                        JSONObject data = new JSONObject(response);

                                        JSONObject mainObject = data.getJSONObject("get_price");
                                        // A missing or non-numeric price reads as 0, which
                                        // triggers onCostError, but the remaining callbacks still
                                        // run.
                                        double price = mainObject.optDouble("price", 0);


                                        // Distance comes from the earlier set_route reply and is
                                        // already in kilometres; its fallback "0" does not match
                                        // the "null" or empty checks below.
                                        String distance = Distance;

                                        if (price == 0) {
                                            if (mListener != null) mListener.onCostError();
                                        }
                                        if (distance.equals("null") || distance.equals("")) {
                                            if (mListener != null) mListener.onDistanceError();
                                        }

                                        int days = 0;
                                        long hours = 0;
                                        long minutes = 0;
                                        boolean hasDuration = false;

                                        // Duration is read in seconds from the set_route reply,
                                        // and only when a listener exists. For example, 90061 s
                                        // gives 1 day, then 25 total hours minus 24 = 1 hour, then
                                        // 1501 total minutes minus 25*60 = 1 minute.
                                        if (setRouteReply.has("duration")) {
                                            if (mListener != null) {
                                                long durationSeconds = setRouteReply.optLong("duration", 0);
                                                hasDuration = durationSeconds > 0;

                                                if (hasDuration) {
                                                    days = (int) TimeUnit.SECONDS.toDays(durationSeconds);
                                                    hours = TimeUnit.SECONDS.toHours(durationSeconds);
                                                    minutes = TimeUnit.SECONDS.toMinutes(durationSeconds) - TimeUnit.SECONDS.toHours(durationSeconds) * 60;
                                                    hours -= days * 24;
                                                }
                                            }
                                        }

                                        newOrder.setDistance(distance);
                                        newOrder.setCost(price);

                                        // getJSONArray throws when route is missing; that skips
                                        // every later callback and reports SERVER_ERROR after any
                                        // cost or distance warning already sent.
                                        JSONArray arr = setRouteReply.getJSONArray("route");

                                        Log.i(TAG, "ROUTE ARR " + arr);

                                        ArrayList<LatLng> listLatLng = new ArrayList<LatLng>();

                                        // An empty route calls onRouteError, and onRouteListUpdate
                                        // still follows with an empty list.
                                        if (arr != null && arr.length() > 0) {

                                            for (int i = 0; i < arr.length(); i++) {
                                                JSONObject object = arr.getJSONObject(i);

                                                // Each route point in this reply is an object whose
                                                // lat and lng are read as text and then parsed to
                                                // doubles.
                                                String lat = object.optString("lat");
                                                String lng = object.optString("lng");
                                                listLatLng.add(new LatLng(Double.parseDouble(lat), Double.parseDouble(lng)));
                                            }
                                        } else if (mListener != null)
                                            mListener.onRouteError();

                                        if (mListener != null)
                                            mListener.onRouteListUpdate(listLatLng);

                                        // bonus is read as text and parsed again, so a missing
                                        // bonus key throws and ends in SERVER_ERROR after the
                                        // route callbacks have already run.
                                        JSONObject bonus = new JSONObject(mainObject.getString("bonus"));
                                        // The local named bonus_min_limit holds the usable amount
                                        // under "use" and goes to onBonus as its last argument.
                                        double bonus_min_limit = bonus.optDouble("use", 0);
                                        double bonus_all = bonus.optDouble("all", 0);

                                        int bons_min = 0;
                                        int bons_max = 0;

                                        // Limits stay 0 when limit, min or max is absent; getInt
                                        // throws if a present value is not numeric.
                                        if (bonus.has("limit")) {
                                            JSONObject limits = bonus.getJSONObject("limit");

                                            if (limits.has("min")) {
                                                bons_min = limits.getInt("min");
                                            }

                                            if (limits.has("max")) {
                                                bons_max = limits.getInt("max");
                                            }
                                        }

                                        if (mListener != null)
                                            mListener.onBonus(bons_min, bonus_all, bons_max, bonus_min_limit);

                                        // -1.0 marks that no discount was sent; the value is read
                                        // with getInt, so a fractional value such as 2.5 becomes
                                        // 2.
                                        double discountValue = -1.0;
                                        int discountType = 0;

                                        if (mainObject.has("discount")) {
                                            JSONObject discount = mainObject.getJSONObject("discount");
                                            discountType = discount.getInt("type");
                                            discountValue = discount.getInt("value");
                                        }

                                        // In this reply the propose-price limits sit in a nested
                                        // limit object, unlike pre_calculation, which puts them
                                        // directly on propose_price.
                                        if (mainObject.has("propose_price")) {
                                            JSONObject proposePrice = mainObject.getJSONObject("propose_price");
                                            boolean enabled = proposePrice.optBoolean("enabled", false);
                                            double step = proposePrice.optDouble("step", 0);
                                            double min_limit = 0;
                                            double max_limit = 0;

                                            if (proposePrice.has("limit")) {
                                                JSONObject limit = proposePrice.getJSONObject("limit");
                                                min_limit = limit.optDouble("min", 0);
                                                max_limit = limit.optDouble("max", 0);
                                            }

                                            if (mListener != null)
                                                mListener.onProposePrice(enabled, min_limit, max_limit, price, step);
                                        }


                                        // Called last, after every other callback for this reply,
                                        // with the new Order holding the distance text and cost.
                                        if (mListener != null)
                                            mListener.onSuccess(newOrder,
                                                    discountValue,
                                                    discountType == 1,
                                                    hasDuration,
                                                    days,
                                                    hours,
                                                    minutes);
                                    } catch (JSONException e) {
                                        // Any JSONException while reading, including a reply
                                        // without get_price, reports SERVER_ERROR; callbacks
                                        // already made are not undone.
                                        if (mListener != null) {
                                            mListener.onError(ServerFails.SERVER_ERROR);
                                        }
                                    }

                                }
                            }));

                        }

                        // A failed get_price post is reported through mPostFailed on the UI
                        // thread.
                        @Override
                        public void onFailure(final String response) {
                            ((Activity) ctx).runOnUiThread(mPostFailed);
                        }
                    });

                }

                // A failed set_route post ends the flow there, and get_price is never sent.
                @Override
                public void onFailure(final String response) {
                    ((Activity) ctx).runOnUiThread(mPostFailed);
                }
            });

        } else
        {
            mListener = listener;

            // Car type is chosen as in the JSON flow: the first service tariff, overridden by a
            // non-empty order tariff.
            List<TaxiServiceTariffs.Tariff> tariffList = options.getService().getTariffsList();

            String tariff = "";

            if (tariffList.size() > 0) {
                tariff = tariffList.get(0).getCarType();
            }

            int useBonus = options.getOrder().isUseBonus() ? 1 : 0;
            String carType = tariff;

            if (options.getOrder().getTariffCar() != null && !options.getOrder().getTariffCar().isEmpty()) {
                carType = options.getOrder().getTariffCar();
            }

            // Parameters are appended to the service's own uri; Uri.Builder encodes each appended
            // value.
            Uri.Builder builder = options.getService().getServiceUri()
                    .appendQueryParameter("command", "pre_calculation")
                    .appendQueryParameter("id_taxi", String.valueOf(options.getService().getId()))
                    .appendQueryParameter("phone", options.getClient().getPhone())
                    .appendQueryParameter("code", options.getClient().getCode())
                    .appendQueryParameter("use_bonuses", String.valueOf(useBonus))
                    .appendQueryParameter("car_type", carType);



            if (options.getOrder().getPreOrderTime().isPreOrder()) {
                builder.appendQueryParameter("advanced", options.getOrder().getPreOrderTime().toString());
            }

            // Same payment mapping as the JSON flow, sent as text.
            switch (options.getOrder().getPaymentType()) {
                case CASH: {
                    builder.appendQueryParameter("pay_type", "0");
                    break;
                }
                case CASHLESS: {
                    builder.appendQueryParameter("pay_type", "1");
                    break;
                }
                case PAY_CARD: {
                    builder.appendQueryParameter("pay_type", "2");
                    break;
                }
                default: {
                    builder.appendQueryParameter("pay_type", "0");
                    break;
                }
            }

            // Points and extra tariffs are appended by hand after build, so they are not encoded
            // and repeat the keys point[] and add_tariff[]. For example, two points give
            // &point[]=lat1,lng1&point[]=lat2,lng2.
            StringBuilder stringBuilder = new StringBuilder(builder.build().toString());

            for (int i = 0; i < Order.getInstance().getRoad().size(); i++) {
                stringBuilder.append("&point[]=");
                stringBuilder.append(options.getOrder().getRoad().get(i).getLatitude());
                stringBuilder.append(",");
                stringBuilder.append(options.getOrder().getRoad().get(i).getLongitude());
            }

            for (Integer s : options.getOrder().getTariffAdditional()) {
                stringBuilder.append("&add_tariff[]=");
                stringBuilder.append(s);
            }

            // Hands the finished url to the base query class.
            getQuery(stringBuilder.toString());

        }
    }

    /**
     * Tells the listener of a failed set_route or get_price post of the api 52+ flow; posted to
     * the UI thread, as the price is.
     */
    private final Runnable mPostFailed = new Runnable() {
        @Override
        public void run() {
            if (mListener != null)
                mListener.onError(ServerFails.SERVER_ERROR);
        }
    };

    /**
     * Null until a set_route reply has been parsed; the get_price handler reads it only after that
     * point.
     */
    JSONObject setRouteReply = null;

    /**
     * Kilometre text from the set_route reply; it starts as "0" and is read only by the get_price
     * handler, because pre_calculation carries its own distance.
     */
    private String Distance = "0";

    /**
     * Reads the pre_calculation reply and fires the same callback order as the get_price handler,
     * but with this reply's own key names.
     */
    @Override
    protected void onParse(ResponseBody body, String content, String type, int responseCode) {

        if (mTimeOut || content == null) {
            if (mListener != null)
                mListener.onError(ServerFails.HTTP_TIMEOUT);

            return;
        }

        Log.e("dfld4f9efkdsf", content);

        try {
            Order newOrder = new Order();
            JSONObject data = new JSONObject(content);

            JSONObject mainObject = data.getJSONObject("pre_calculation");
            double price = mainObject.optDouble("sum", 0);
            // getString throws when distance is missing, which reports SERVER_ERROR before any
            // other callback; here distance is used as sent, with no unit conversion.
            String distance = mainObject.getString("distance");

            if (price == 0) {
                if (mListener != null)
                    mListener.onCostError();
            }
            if (distance.equals("null") || distance.equals("")) {
                if (mListener != null)
                    mListener.onDistanceError();
            }

            int days = 0;
            long hours = 0;
            long minutes = 0;
            boolean hasDuration = false;

            // Same day, hour and minute split as in the get_price handler, but with the duration
            // taken from this reply.
            if (mainObject.has("duration")) {
                if (mListener != null) {
                    long durationSeconds = mainObject.optLong("duration", 0);
                    hasDuration = durationSeconds > 0;

                    if (hasDuration) {
                        days = (int) TimeUnit.SECONDS.toDays(durationSeconds);
                        hours = TimeUnit.SECONDS.toHours(durationSeconds);
                        minutes = TimeUnit.SECONDS.toMinutes(durationSeconds) - TimeUnit.SECONDS.toHours(durationSeconds) * 60;
                        hours -= days * 24;
                    }
                }
            }

            newOrder.setDistance(distance);
            newOrder.setCost(price);

            JSONArray arr = mainObject.getJSONArray("route");

            Log.i(TAG, "ROUTE ARR " + arr);

            ArrayList<LatLng> listLatLng = new ArrayList<LatLng>();

            if (arr != null && arr.length() > 0) {

                for (int i = 0; i < arr.length(); i++) {
                    Log.i(TAG, "ROUTE: " + arr.getString(i));
                    // Route entries in this reply are "lat,lng" strings split on the comma, e.g.
                    // "50.45,30.52" gives LatLng(50.45, 30.52).
                    listLatLng.add(new LatLng(Double.parseDouble(arr.getString(i).split(",")[0]), Double.parseDouble(arr.getString(i).split(",")[1])));
                }
            } else if (mListener != null)
                mListener.onRouteError();

            if (mListener != null)
                mListener.onRouteListUpdate(listLatLng);

            // bonus_sum is the usable amount and is passed last to onBonus; missing values read as
            // 0.
            double bonus_min_limit = mainObject.optDouble("bonus_sum", 0);
            double bonus_all = mainObject.optDouble("bonus_all", 0);

            int bons_min = 0;
            int bons_max = 0;

            // Limits come from bonus_limits.min_sum and max_sum and stay 0 when either is absent.
            if (mainObject.has("bonus_limits")) {
                JSONObject limits = mainObject.getJSONObject("bonus_limits");

                if (limits.has("min_sum")) {
                    bons_min = limits.getInt("min_sum");
                }

                if (limits.has("max_sum")) {
                    bons_max = limits.getInt("max_sum");
                }
            }

            if (mListener != null)
                mListener.onBonus(bons_min, bonus_all, bons_max, bonus_min_limit);

            double discountValue = -1.0;
            int discountType = 0;

            if (mainObject.has("discount")) {
                JSONObject discount = mainObject.getJSONObject("discount");
                discountType = discount.getInt("type");
                discountValue = discount.getInt("value");
            }

            // In this reply min_limit and max_limit sit directly on propose_price.
            if (mainObject.has("propose_price")) {
                JSONObject proposePrice = mainObject.getJSONObject("propose_price");
                boolean enabled = proposePrice.optBoolean("enabled", false);
                double step = proposePrice.optDouble("step", 0);
                double min_limit = proposePrice.optDouble("min_limit", 0);
                double max_limit = proposePrice.optDouble("max_limit", 0);

                if (mListener != null)
                    mListener.onProposePrice(enabled, min_limit, max_limit, price, step);
            }


            if (mListener != null)
                mListener.onSuccess(newOrder,
                        discountValue,
                        discountType == 1,
                        hasDuration,
                        days,
                        hours,
                        minutes);
        } catch (JSONException e) {
            if (mListener != null) {
                mListener.onError(ServerFails.SERVER_ERROR);
            }
        }
    }

    @Override
    public void onError(IOException e, int responseCode) {
        // Setting the flag makes any later onParse report HTTP_TIMEOUT instead of parsing, while
        // the listener gets SERVER_ERROR now.
        mTimeOut = true;
        if (mListener != null)
            mListener.onError(ServerFails.SERVER_ERROR);
    }

}
