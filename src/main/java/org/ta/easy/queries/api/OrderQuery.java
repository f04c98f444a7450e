/*
 * Places and cancels taxi orders on the service's server and reports each outcome to one listener.
 * The create constructor picks its transport from TaxiService's api level. At 52 or above it posts
 * a JSON body to get_taxi_light.php and reads the reply in the post callback. Below 52 it builds a
 * GET URL with onGetBuild and sends it through the inherited getQuery, as the cancel constructor
 * also does; onParse reads those replies. A failed request reaches onError, which sets mTimeOut so
 * that a later reply is reported as a timeout. A status 2 create reply opens Cr_WebActivity and
 * stores the order id in TaxiService, where a cancel with id 0 picks it up.
 */
package org.ta.easy.queries.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.R;
import org.ta.easy.activity.Cr_WebActivity;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.BuildAddressQuery;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceTariffs;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.Config;
import org.ta.easy.utils.net.OkAsyncPost;
import org.ta.easy.utils.net.OkAsyncQuery;

/**
 * Each instance sends one request and sets only the matching listener field. onError and the
 * exception paths rely on that, telling the order listener if it is set and otherwise the cancel
 * listener.
 */
public class OrderQuery extends OkAsyncQuery {

    /**
     * Set from the constructor's last argument; the request code itself uses the first context
     * argument.
     */
    Context ctx;

    private OnCreateOrderListener mOrderListener;
    private OnCancelOrderListener mCancelListener;
    /**
     * Set by onError. Both reply paths check it first, so a reply that arrives after a failure
     * goes to the order listener as HTTP_TIMEOUT instead of being parsed.
     */
    private boolean mTimeOut = false;
    /**
     * API level read from TaxiService at construction; a value of 52 or more selects the JSON post
     * branch.
     */
    int api=0;

    /**
     * On create, onSuccess gets the server's order id, or 0 when id_order is empty or absent;
     * errors arrive as ServerFails values.
     */
    public interface OnCreateOrderListener {
        void onError(ServerFails error);
        void onSuccess(int idOrder);
    }

    public interface OnCancelOrderListener {
        void onError(ServerFails error);
        void onSuccess();
    }

    /**
     * The first context must be an Activity when the api is 52 or more, since the post callbacks
     * cast it to run on the UI thread and to start the web page. needReceipt is sent only on the
     * GET branch, as request_invoice 1 or 0.
     */
    public OrderQuery (Context context,
                       Options options, double proposePrice, Order order, boolean needReceipt,
                       OnCreateOrderListener listener, Context ctx) {
        this.ctx=ctx;
        api=TaxiService.getInstance().getApi();
        if (api>=52){
            String tariffcar="";
            Log.e("dsldf3rfffsd", Order.getInstance().getTariffCar() + " !!!!!!!!!!!!!! ");
            mOrderListener=listener;
            // The tariff defaults to the first service tariff's car type, or stays empty when the
            // list is empty.
            List<TaxiServiceTariffs.Tariff> tariffList = options.getService().getTariffsList();
            String tariff = "";
            if (tariffList.size() > 0) {
                tariff = tariffList.get(0).getCarType();
            }
            boolean usesBonuses = options.getOrder().isUseBonus();
            // A non-empty tariffCar on the shared Order replaces that default in the post body.
            if (Order.getInstance().getTariffCar() != null && !Order.getInstance().getTariffCar().isEmpty()) {
                tariffcar = Order.getInstance().getTariffCar();
            }else{
                tariffcar=tariff;
            }

            // coordinates collects each road point as a LatLng, in step with route_details.
            List<LatLng> coordinates= new ArrayList<>();
            String create_order= String.format("https://%s/taxi/client_app/get_taxi_light.php",TaxiService.getInstance().getIp());
            JSONArray array= new JSONArray();
            JSONObject body = new JSONObject();
            JSONObject jsonObject = new JSONObject();
            // Builds one route_details object per road point, in order. A JSONException on a point
            // drops it from route_details, but its LatLng has already been added to coordinates.
            for (int i=0;i<options.getOrder().getRoad().size();i++){
                JSONObject json = new JSONObject();
                JSONObject coords = new JSONObject();
                coordinates.add(new LatLng(
                        options.getOrder().getRoad().get(i).getLatitude(),
                         options.getOrder().getRoad().get(i).getLongitude()));
                try {

                    coords.put("lat",options.getOrder().getRoad().get(i).getLatitude());
                    coords.put("lng",options.getOrder().getRoad().get(i).getLongitude());
                    json.put("coords",coords);
                    json.put("city",options.getOrder().getRoad().get(i).getCity());
                    // A blank street falls back to the point text.
                    if (options.getOrder().getRoad().get(i).getStreet().trim().length()==0){
                        json.put("street", options.getOrder().getRoad().get(i).getPoint());
                    }else {
                        json.put("street",options.getOrder().getRoad().get(i).getStreet());
                        }
                    json.put("placeName",options.getOrder().getRoad().get(i).get_PlaceName());
                    json.put("point",options.getOrder().getRoad().get(i).getPoint());

                    // A point whose city, country, street, house, entrance and point are all blank
                    // is sent with the localized map_point label as its street. Each of these
                    // getters must return non-null, since trim is called on every one.
                    if (options.getOrder().getRoad().get(i).getCity().trim().length()==0 &&
                            options.getOrder().getRoad().get(i).getCountry().trim().length()==0 &&
                            options.getOrder().getRoad().get(i).getStreet().trim().length()==0 &&
                            options.getOrder().getRoad().get(i).getHouse().trim().length()==0 &&
                            options.getOrder().getRoad().get(i).getEntrance().trim().length()==0 &&
                            options.getOrder().getRoad().get(i).getPoint().trim().length()==0){

                        json.put("street",context.getString(R.string.map_point));

                    }
                    // Below api 53 the address parts are merged. House 12 with housing A gives
                    // home 12/A, and an empty house gives just the housing. Entrance 3 with room
                    // 45 gives entrance 3/45.
                    if (TaxiService.getInstance().getApi()<53) {
                        json.put("home", options.getOrder().getRoad().get(i).getHouse());
                        if (options.getOrder().getRoad().get(i).getHouse().length()==0) {
                            json.put("home", options.getOrder().getRoad().get(i).getHousing());
                        }else{
                            if (options.getOrder().getRoad().get(i).getHousing().length()==0){
                                json.put("home", options.getOrder().getRoad().get(i).getHouse());
                            }else {
                                json.put("home", options.getOrder().getRoad().get(i).getHouse()+"/"+options.getOrder().getRoad().get(i).getHousing());
                            }
                        }
                        if (options.getOrder().getRoad().get(i).getRoom().equals("")){
                            json.put("entrance", options.getOrder().getRoad().get(i).getEntrance());
                        }else{
                            json.put("entrance", options.getOrder().getRoad().get(i).getEntrance()+"/"+options.getOrder().getRoad().get(i).getRoom());
                        }
                    }else{
                        // From api 53 on, each part has its own key, and building, entrance and
                        // apartment are left out when empty. These values come from the shared
                        // Order's road at the same index i, so that road must be at least as long
                        // as the options road.
                        json.put("home", Order.getInstance().getRoad().get(i).getHouse());
                        if (!Order.getInstance().getRoad().get(i).getHousing().equals("")){
                            json.put("building", Order.getInstance().getRoad().get(i).getHousing());

                        }
                        if (!Order.getInstance().getRoad().get(i).getEntrance().equals(""))
                        {
                            json.put("entrance", Order.getInstance().getRoad().get(i).getEntrance());
                        }
                        if (!Order.getInstance().getRoad().get(i).getRoom().equals(""))
                        {   json.put("apartment", Order.getInstance().getRoad().get(i).getRoom());

                        }
                    }

                    array.put(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Gson gson = new Gson();
            JSONArray tariff_additional = new JSONArray();
            // Additional tariff ids are sent as a JSON array under tariff_add, in list order.
            for (Integer f : options.getOrder().getTariffAdditional()){
                tariff_additional.put(f);

            }
            JSONArray coords = new JSONArray();
            try {
                for (int i=0;i<coordinates.size();i++){
                    JSONObject point = new JSONObject();
                    point.put("lat",coordinates.get(i).latitude);
                    point.put("lng",coordinates.get(i).longitude);
                    coords.put(point);}

                // Identity comes from TaxiService (taxi id, route) and Customer (phone, code), not
                // from options.
                body.put("command","create_order");
                body.put("id_taxi",TaxiService.getInstance().getId());
                body.put("phone",Customer.getInstance().getPhone());
                body.put("code",Customer.getInstance().getCode());
                body.put("id_route",TaxiService.getInstance().getId_route());
                int idCar=options.getOrder().getIdCar();
                // Here id_car is put only when positive.
                if (idCar>0)  body.put("id_car", idCar);
                body.put("tariff",tariffcar);
                // propose_price is formatted with a decimal point in any locale: 150.5 becomes
                // "150.50".
                if (proposePrice > 0) {
                    body.put("propose_price",
                            String.format(Locale.US, "%.2f", proposePrice));
                }
                body.put("use_bonuses",usesBonuses);
                body.put("tariff_add",tariff_additional);

                // Overwrites id_car with the shared Order's car id, so that value is the one sent,
                // zero included.
                body.put("id_car", Order.getInstance().getIdCar());



                // Payment type maps to pay_type as CASHLESS 1, PAY_CARD 2, and CASH or any other
                // value 0.
                switch (options.getOrder().getPaymentType()) {
                    case CASHLESS:
                        body.put("pay_type",1);
                        break;
                    case PAY_CARD:
                        body.put("pay_type",2);
                        break;
                    case CASH:
                        body.put("pay_type",0);
                        break;
                    default:
                        body.put("pay_type",0);
                        break;
                }
                // A pre-order adds its time under advanced, in the time object's string form.
                if (options.getOrder().getPreOrderTime().isPreOrder()) {
                    body.put("advanced", options.getOrder().getPreOrderTime().toString());
                }
                body.put("route_details",array);

                // The comment comes from the order argument, while the route comes from options.
                body.put("message",order.getComment());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            options.getOrder().getIdCar();
            String url = String.format(create_order);
            Log.e("ef9fd9f9fdf39f", body.toString());
            OkAsyncPost okAsyncPost = new OkAsyncPost(url);
            okAsyncPost.addHeader("Content-Type", "application/json");
            okAsyncPost.addBodyString(body.toString());
            // The callback may run off the UI thread, so each step that touches the UI or the
            // create listener is posted through the Activity.
            okAsyncPost.doRequest(new OkAsyncPost.CustomCallback() {
                @Override
                public void onFailure(String s) {
                    // A post that never got a reply reaches the listener through onError.
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onError(null, 0);
                        }
                    });
                }

                @Override
                public void onSucess(final String s) {
                    if (!mTimeOut && s != null) {
                        try {
                            JSONObject j = new JSONObject(s);
                            boolean cancel = true,success=false;
                            JSONObject finalOrder=null;
                            // A reply holding create_order is a create reply; otherwise
                            // cancel_order is read. If both are absent, finalOrder stays null,
                            // success stays false and a set cancel listener gets NONE.
                            if (j.optJSONObject("create_order") == null) {
                                cancel = true;
                            } else {
                                finalOrder = j.optJSONObject("create_order");
                                cancel = false;
                            }
                            if (cancel) finalOrder = j.optJSONObject("cancel_order");
                            if (finalOrder != null){
                                if (finalOrder.optInt("status", -1)!=-1) {
                                    // status 2: open the web page returned by the server
                                    if (finalOrder.optInt("status", -1) == 2) {
                                        // For status 2, data must be present. Its url, method and
                                        // body each default to a single space when missing.
                                        final JSONObject data = finalOrder.optJSONObject("data");
                                        final JSONObject finalOrder1 = finalOrder;
                                            ((Activity)context).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Intent intent = new Intent(context,Cr_WebActivity.class);
                                                    String id_order=" ";
                                                    try {
                                                        id_order=finalOrder1.getString("id_order");
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    intent.putExtra("url",data.optString("url"," "));
                                                    intent.putExtra("method",data.optString("method"," "));
                                                    intent.putExtra("body",data.optString("body"," "));
                                                    intent.putExtra("idOrder",id_order);
                                                    // Storing the id lets a later cancel with idOrder 0
                                                    // find this order. The page is started with request
                                                    // code 314, so its result returns to the Activity
                                                    // under that code.
                                                    TaxiService.getInstance().setorderId(id_order);

                                                    ((Activity)context).startActivityForResult(intent,314);
                                                }
                                            });
                                    }
                                }
                                // A missing status shows error_data as an error toast; the listener
                                // then hears of the refusal below.
                                if (finalOrder.optInt("status", -1)==-1) {
                                    final JSONObject finalOrder2 = finalOrder;
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toasty.error(context, finalOrder2.optString("error_data","ERROR"), Toast.LENGTH_LONG).show();
                                        }
                                    });

                                }


                                // Success needs status 1 and error 0 (or absent); a missing
                                // status is a refusal.
                                if (finalOrder.optInt("status", -1) == 1) {
                                    if (finalOrder.optInt("error", 0) == 0) {
                                        success = true;
                                    }
                                }
                            }
                            // The cancel listener is called on the callback's thread, not posted
                            // to the UI thread.
                            if (cancel) {
                                if (success && mCancelListener != null) {
                                    mCancelListener.onSuccess();
                                } else if (mCancelListener != null)
                                    mCancelListener.onError(ServerFails.NONE);
                            }else {
                                final boolean finalSuccess = success;
                                final JSONObject resultOrder = finalOrder;
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // A refused create reply goes to the listener; status 2 waits for
                                        // the page instead.
                                        if (!finalSuccess && mOrderListener != null && resultOrder.optInt("status", -1) != 2) {
                                            // Maps the reply's error number, 0 when absent,
                                            // through ServerFails.getWhichOne.
                                            mOrderListener.onError(ServerFails.getWhichOne(resultOrder.optInt("error", 0)));
                                        }
                                        if (finalSuccess) {
                                            int idOrder = 0;
                                            String id_order ="";
                                            try {
                                                id_order = resultOrder.getString("id_order");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            // id_order must hold a decimal integer; an empty or
                                            // absent one leaves idOrder at 0.
                                            if (id_order != null && !id_order.isEmpty()) {
                                                idOrder = Integer.parseInt(id_order);
                                            }

                                            if (mOrderListener != null) {
                                                mOrderListener.onSuccess(idOrder);
                                            }
                                        }
                                    }
                                });
                            } } catch (JSONException e) {
                                Log.e(TAG, e.toString());
                                // A reply that is not valid JSON goes to the order listener on the
                                // UI thread, or else directly to the cancel listener.
                                if (mOrderListener != null)
                                { ((Activity)context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mOrderListener.onError(ServerFails.SERVER_ERROR);

                                    }
                                }); }
                                else if (mCancelListener != null)
                                    mCancelListener.onError(ServerFails.SERVER_ERROR);
                            }
                        } else {
                            // A null reply, or one after onError, counts as a timeout for the
                            // order listener; a cancel listener is not called here.
                            if (mOrderListener != null)
                                mOrderListener.onError(ServerFails.HTTP_TIMEOUT);
                        }
                }
            });

        }else {
            mOrderListener = listener;

            // In the GET branch the tariff defaults to the first service tariff and is replaced by
            // the options order's own tariffCar, not the shared Order's.
            List<TaxiServiceTariffs.Tariff> tariffList = options.getService().getTariffsList();
            String tariff = "";
            if (tariffList.size() > 0) {
                tariff = tariffList.get(0).getCarType();
            }
            // Bonus use is sent as 1 or 0 here rather than as a boolean.
            int usesBonuses = options.getOrder().isUseBonus() ? 1 : 0;

            if (options.getOrder().getTariffCar() != null && !options.getOrder().getTariffCar().isEmpty()) {
                tariff = options.getOrder().getTariffCar();
            }
            final String url = onGetBuild(context, options,
                    options.getService().getServiceUri().appendQueryParameter("command", "new_order"),
                    tariff, order.getComment(), proposePrice, usesBonuses, needReceipt ? 1 : 0);
            // Sent with the long timeout; onParse reads the reply.
            getQuery(url, new Config(Config.Timeout.LONG));

        }
    }

    /**
     * Cancel request. It always uses the GET form whatever the api level, with phone and code from
     * the options client.
     */
    public OrderQuery(Options options, int idOrder, OnCancelOrderListener listener) {
        mCancelListener = listener;
        String id_order="";
        id_order=String.valueOf(idOrder);
        // An idOrder of 0 falls back to the id stored by a status 2 create reply. That id is
        // parsed as an int, so a missing or non-numeric stored id throws NumberFormatException
        // here.
        if (idOrder==0) id_order=String.valueOf(Integer.parseInt(TaxiService.getInstance().getorderId()));
        getQuery(options.getService().getServiceUri()
                .appendQueryParameter("command", "cancel_order")
                .appendQueryParameter("id_taxi",String.valueOf(TaxiService.getInstance().getId()))
                .appendQueryParameter("phone", options.getClient().getPhone())
                .appendQueryParameter("code", options.getClient().getCode())
                .appendQueryParameter("id_order", id_order).build());
    }

    @Override
    protected void onParse(ResponseBody body, String raw_response, String ext, int code) {
        Log.e("cke9e0cjk3245", "caNCEL " + raw_response);
        // Here raw_response holds the response body text. Null, or a reply after a timeout, is
        // reported as HTTP_TIMEOUT to the order listener only.
        if (!mTimeOut && raw_response != null) {
            boolean cancel = false, success = false;
            try {
                JSONObject j = new JSONObject(raw_response);
                // A reply without new_order is read as a cancel reply. If cancel_order is also
                // missing, getJSONObject throws and the listener hears SERVER_ERROR.
                if (j.optJSONObject("new_order") == null) {
                    cancel = true;
                } else {
                    j = j.optJSONObject("new_order");
                    cancel = false;
                }

                if (cancel) j = j.getJSONObject("cancel_order");

                String id_order = "";
                // error is read before the status check, so a refusal can be mapped by
                // ServerFails.getWhichOne.
                int error = j.optInt("error", 0);
                // Unlike the post reply, a missing status counts as 1 here, so a reply with
                // neither status nor error is a success.
                if (j.optInt("status", 1) == 1) {
                    if (j.optInt("error", 0) == 0) {
                        success = true;
                    }
                }

                if (cancel) {
                    if (success && mCancelListener != null)
                        mCancelListener.onSuccess();
                    else if (mCancelListener != null)
                        mCancelListener.onError(ServerFails.NONE);
                } else if (success) {
                    // A successful create reply without id_order throws here, and the catch below
                    // reports it as SERVER_ERROR.
                    id_order = j.getString("id_order");
                    int idOrder = 0;
                    if (id_order != null && !id_order.isEmpty()) {
                        idOrder = Integer.parseInt(id_order);
                    }
                    if (mOrderListener != null)
                        mOrderListener.onSuccess(idOrder);
                } else {
                    if (mOrderListener != null)
                        mOrderListener.onError(ServerFails.getWhichOne(error));
                }
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
                if (mOrderListener != null)
                    mOrderListener.onError(ServerFails.SERVER_ERROR);
                else if (mCancelListener != null)
                    mCancelListener.onError(ServerFails.SERVER_ERROR);
            }
        } else {
            if (mOrderListener != null)
                mOrderListener.onError(ServerFails.HTTP_TIMEOUT);
        }
    }

    @Override
    public void onError(IOException exception, int code) {
        // Marks the request as failed first, so any reply that still arrives is not parsed as a
        // result.
        mTimeOut = true;
        // Only one listener is told: the order listener if it is set, otherwise the cancel
        // listener.
        if (mOrderListener != null)
            mOrderListener.onError(ServerFails.SERVER_ERROR);
        else if (mCancelListener != null)
            mCancelListener.onError(ServerFails.SERVER_ERROR);
    }

    /**
     * Builds the full GET URL for a new order from the prepared command builder. For example,
     * proposePrice 150.5 with extra tariffs 3 and 7 yields propose_price=150.50, the other
     * parameters, then add_tariff[]=3&add_tariff[]=7 and the address part.
     */
    private String onGetBuild(Context context, Options options, Uri.Builder builderInit,
                              String tariff, String comment, double proposePrice,
                              int usesBonuses, int needReceipt) {
        // The taxi id comes from the options service here, whereas the post body uses
        // TaxiService's id.
        Uri.Builder builder = builderInit.appendQueryParameter("id_taxi",
                String.valueOf(options.getService().getId()))
                .appendQueryParameter("phone", Customer.getInstance().getPhone())
                .appendQueryParameter("code", Customer.getInstance().getCode());
        if (proposePrice > 0) {
            builder.appendQueryParameter("propose_price",
                    String.format(Locale.US, "%.2f", proposePrice));
        }

        // device_type is always -1, and request_invoice carries the needReceipt flag as 1 or 0.
        builder.appendQueryParameter("car_type", tariff)
                .appendQueryParameter("request_invoice", String.valueOf(needReceipt))
                .appendQueryParameter("message", comment)
                .appendQueryParameter("use_bonuses", String.valueOf(usesBonuses))
                .appendQueryParameter("device_type", "-1");

        // Same pay_type mapping as the post body.
        switch (options.getOrder().getPaymentType()) {
            case CASHLESS:
                builder.appendQueryParameter("pay_type", "1");
                break;
            case PAY_CARD:
                builder.appendQueryParameter("pay_type", "2");
                break;
            case CASH:
                builder.appendQueryParameter("pay_type", "0");
                break;
            default:
                builder.appendQueryParameter("pay_type", "0");
                break;
        }

        // id_car is added only when positive.
        int carId = options.getOrder().getIdCar();
        if (carId > 0) {
            builder.appendQueryParameter("id_car", String.valueOf(carId));
        }

        if (options.getOrder().getPreOrderTime().isPreOrder()) {
            builder.appendQueryParameter("advanced", options.getOrder().getPreOrderTime().toString());
        }

        // additional tariffs as repeated add_tariff[] parameters
        StringBuilder additional = new StringBuilder(builder.build().toString());

        // The add_tariff[] pairs are appended to the built string by hand, so the brackets stay
        // unencoded. The BuildAddressQuery text then follows directly, with nothing inserted
        // between, and receives the service's hand-address priority setting.
        for (Integer i : options.getOrder().getTariffAdditional()) {
            additional.append("&add_tariff[]=");
            additional.append(i);
        }

        // building address
        return additional.toString()
               .concat(new BuildAddressQuery().buildAddress(context, options.getOrder(),
                       options.getService().getSettings().isUseHandAddressPriority()));
    }

}
