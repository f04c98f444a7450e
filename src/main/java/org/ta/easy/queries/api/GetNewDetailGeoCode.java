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
 * Resolves one search row that came without geocode: sends its place id with the search session
 * token and passes the raw reply, {"map_autocomplete_decode":{city, street, home, placeName,
 * coords, type},"api":..}, to the callback. Type "street" means a house number is still missing.
 */
public class GetNewDetailGeoCode {
    Context context;

    String code;
    int id_taxi;
    String lang;
    String phone;
    String placeId;
    String sessiontoken;

    /**
     * Only stores the values; nothing is sent until getAutDetailCompl is called.
     */
    public GetNewDetailGeoCode(Context context, int id_taxi, String phone, String code, String placeId,
                               String sessiontoken, String lang) {
        this.context = context;
        this.code = code;
        this.id_taxi = id_taxi;
        this.lang = lang;
        this.phone = phone;
        this.placeId = placeId;
        this.sessiontoken = sessiontoken;
    }

    /**
     * Sends one GET without waiting for it. The reply still has to be checked for type "street"
     * before it can be used as a full address.
     */
    public void getAutDetailCompl(final CustomCallback customCallback) {

        OkHttpClient client = new OkHttpClient();
        // placeId and sessiontoken are percent-encoded like the other text values. The token is
        // the one the search used, so the lookup belongs to that session.
        String url = "https://" + TaxiService.getInstance().getIp() + "/taxi/client_app/get_taxi_light.php?command=" +
                "map_autocomplete_decode&id_taxi=" + id_taxi + "&phone=" + Uri.encode(phone) + "&code=" + Uri.encode(code) +
                "&lang=" + Uri.encode(lang) + "&place_id=" + Uri.encode(placeId) + "&sessiontoken=" + Uri.encode(sessiontoken);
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
