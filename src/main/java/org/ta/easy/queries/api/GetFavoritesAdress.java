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
 * Reads the customer's favourite addresses back from the server (the counterpart of
 * SetFavAdress). The raw reply, {"get_favorite_addresses":[{id, type, address}],"api":..}, goes to
 * the callback as text; the caller parses and stores it.
 */
public class GetFavoritesAdress {
    Context context;

    String code;
    int id_taxi;
    String lang;
    String phone;

    /**
     * Only stores the values; nothing is sent until getAutFav is called.
     */
    public GetFavoritesAdress(Context context, int id_taxi, String phone, String code, String lang) {
        this.context = context;
        this.code = code;
        this.id_taxi = id_taxi;
        this.lang = lang;
        this.phone = phone;
    }

    /**
     * One GET per call, sent without waiting. An empty list from the server still comes back
     * through onSucess as text.
     */
    public void getAutFav(final CustomCallback customCallback) {

        OkHttpClient client = new OkHttpClient();
        // Each query value is percent-encoded, so a phone with "+" arrives as "%2B" and not as a
        // space.
        String url = "https://" + TaxiService.getInstance().getIp() + "/taxi/client_app/get_taxi_light.php?command=" +
                "get_favorite_addresses&id_taxi=" + id_taxi + "&phone=" + Uri.encode(phone) + "&code=" + Uri.encode(code) +
                "&lang=" + Uri.encode(lang);
        Request request = new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .build();
        client.newCall(request).enqueue(new Callback() {
            // The callback gets "Failure: " plus the exception message, or "Failure: null" when
            // there is none.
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
