package org.ta.easy.queries.api;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.ta.easy.instances.TaxiService;

/**
 * Hands the server an address the search did not find: the customer's own text, with the map
 * point it belongs to, or 0,0 when the server should place it from the text alone. The raw reply,
 * {"undefined_address":{main, secondary, place_id, geocode},"api":..}, goes to the callback.
 */
public class GetAddNewAdress {
    Context context;

    String code;
    int id_taxi;
    String lang;
    String phone;
    String text;
    double lat;
    double lng;

    /**
     * Only stores the values; nothing is sent until getAddNew is called.
     */
    public GetAddNewAdress(Context context, int id_taxi, String phone, String code, String lang,
                           String text, double lat, double lng) {
        this.context = context;
        this.code = code;
        this.id_taxi = id_taxi;
        this.lang = lang;
        this.phone = phone;
        this.text = text;
        this.lat = lat;
        this.lng = lng;
    }

    /**
     * Each call builds its own OkHttpClient and sends one GET without waiting for it. The method
     * returns before the reply comes.
     */
    public void getAddNew(final CustomCallback customCallback) {

        OkHttpClient client = new OkHttpClient();
        // String.valueOf keeps the decimal point whatever the locale; a null text is sent as the
        // word "null", as SetFavAdress does.
        String url = "https://" + TaxiService.getInstance().getIp() + "/taxi/client_app/get_taxi_light.php?command=" +
                "undefined_address&id_taxi=" + id_taxi + "&phone=" + Uri.encode(phone) + "&code=" + Uri.encode(code) +
                "&lang=" + Uri.encode(lang) + "&text=" + Uri.encode(text) +
                "&lat=" + String.valueOf(lat) + "&lng=" + String.valueOf(lng);
        Request request = new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .build();
        // Each request ends in exactly one of onFailure or onSucess.
        client.newCall(request).enqueue(new Callback() {
            // The callback gets "Failure: " plus the exception message, or "Failure: null" when
            // the exception has no message.
            @Override
            public void onFailure(Call call, IOException e) {
                // The callback runs on an OkHttp background thread, not the UI thread.
                customCallback.onFailure(String.format("Failure: %s", e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The whole body goes on as text whatever the HTTP status is.
                customCallback.onSucess(response.body().string());
            }
        });
    }

    public interface CustomCallback {
        void onFailure(String s);

        void onSucess(String s);
    }
}
