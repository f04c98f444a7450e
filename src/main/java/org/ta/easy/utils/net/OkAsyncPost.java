/*
 * Sends a JSON POST asynchronously. Callers give the URL to the constructor, add headers and a
 * body string, and then call doRequest. doRequest builds an OkHttp request from that state and
 * passes the outcome to a CustomCallback. Timeouts and retry behaviour come from the client
 * inherited from OkClient.
 */
package org.ta.easy.utils.net;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class OkAsyncPost extends OkClient{

    private final String url;

    /**
     * Each header name holds one value, so adding the same name again replaces the earlier value.
     */
    private final Map<String,String> mMapHeader;
    private String mBody;

    private final MediaType MEDIA_TYPE = MediaType.parse("application/json");

    public OkAsyncPost(String url){
        this.url = url;
        mMapHeader = new HashMap<>();
    }

    public void addHeader(String name, String value){
        mMapHeader.put(name, value);
    }

    public void addBodyString( String text){
        mBody = text;
    }

    /**
     * Returns false only when at least one header was added and the body is non-null and
     * non-empty.
     */
    public boolean isEmpty(){
        return (mMapHeader.isEmpty() || (mBody == null || mBody.isEmpty()));
    }


    /**
     * The callbacks run on an OkHttp background thread, not the Android main thread, so a caller
     * that updates views must switch threads itself.
     */
    public void doRequest(final CustomCallback customCallback){
        RequestBody body = RequestBody.create(MEDIA_TYPE, mBody);

        Headers.Builder headers = new Headers.Builder();
        for (Map.Entry<String,String> entry : mMapHeader.entrySet())
            headers.add(entry.getKey(), entry.getValue());

        Request request = new Request.Builder()
                .url(url)
                .headers(headers.build())
                .post(body)
                .build();

        // Every failure goes to onFailure, also one whose message is null or empty, and any
        // response with a body goes to onSucess whatever its HTTP status code.
        mClient.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                // Only a non-empty message is logged; with a null exception message, the text
                // passed on reads "Failure: null".
                if (e != null && e.getMessage() != null && ! e.getMessage().isEmpty()) {
                    Log.e("POST", String.format("Failure: %s",e.getMessage()));
                }
                customCallback.onFailure(String.format("Failure: %s", e != null ? e.getMessage() : null));
            }

            @Override public void onResponse(Call call, final Response response) throws IOException {
                if (response != null && response.body() != null) {
                    customCallback.onSucess(response.body().string());
                }
            }
        });
    }

    /**
     * Custom Interface
     */
    public interface CustomCallback {

        /**
         *
         * @param str - String response
         */
        void onSucess(String str);

        /**
         *
         * @param str - failure message
         */
        void onFailure(String str);
    }

}
