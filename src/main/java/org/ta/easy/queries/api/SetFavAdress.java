/*
 * Saves a favourite address on the server with one asynchronous OkHttp GET to get_taxi_light.php,
 * using the set_favorite_addresses command. The constructor stores the request values. setAutFav
 * serializes the Address to JSON with Gson and URL-encodes it into the query with the other text
 * values. It then hands the outcome to a CustomCallback on OkHttp's worker thread.
 */
package org.ta.easy.queries.api;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.ta.easy.fav_adapter.Address;
import org.ta.easy.instances.TaxiService;

public class SetFavAdress {
    Context context;

    String code;
    int id_taxi;
    String lang;
    String promo;
    String phone;
    String text;
    String sessiontoken;
    String id_query;
    String type;
    Address adress;
    String main;
    String secondary;

    /**
     * Stores the values that setAutFav puts into the URL; nothing is sent until setAutFav is
     * called.
     */
    public SetFavAdress(Context context,
                        int id_taxi, String phone, String code, String lang, String id_query, String type,
                        String main, String secondary, Address adress
    ) {
        this.promo=promo;
        this.context = context;
        this.code = code;
        this.id_taxi = id_taxi;
        this.lang = lang;
        this.phone = phone;
        this.text = text;
        this.sessiontoken = sessiontoken;
        this.id_query = id_query;
        this.type = type;
        this.main=main;
        this.secondary=secondary;
        this.adress = adress;
    }

    public void setAutFav(final CustomCallback customCallback){

        OkHttpClient client = new OkHttpClient();
        Gson gson = new Gson();
        String adressJson = gson.toJson(adress);
        Log.e("sdlsdlsaldsa",adressJson);
        // Each text value goes through Uri.encode, so spaces and symbols survive in the query;
        // id_taxi is a number and is added as is.
        String url= "https://"+ TaxiService.getInstance().getIp()+"/taxi/client_app/get_taxi_light.php?command="+
                "set_favorite_addresses&id_taxi="+id_taxi+"&phone="+Uri.encode(phone)+"&code="+Uri.encode(code)+
                "&lang="+Uri.encode(lang)+"&id="+Uri.encode(id_query)+"&type="+Uri.encode(type)+
                "&main="+Uri.encode(main)+"&secondary="+Uri.encode(secondary)+"&adress="+Uri.encode(adressJson);
        Request request = new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                // A failed call reports its exception message prefixed with Failure:.
                customCallback.onFailure(String.format("Failure: %s", e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any HTTP status lands here, so the callback receives the body text of error
                // replies too. Reading the body can throw IOException, which propagates out of
                // onResponse.
                customCallback.onSucess(response.body().string());

            }
        });
    }



    /**
     * onSucess receives the raw reply body text; onFailure receives the formatted failure message.
     */
    public interface CustomCallback {
        void onFailure(String s);

        void onSucess(String s);
    }
}
