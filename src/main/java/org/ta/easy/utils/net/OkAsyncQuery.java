package org.ta.easy.utils.net;

import android.net.Uri;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Base of every dispatch-server and geocoder query. getQuery sends a GET, or a POST when a
 * subclass set a body through addJSON or another OkMethods add method first; the reply comes back
 * through OkMethods as onParse/onError on the main looper. Subclasses call getQuery from their
 * constructors, which works because OkClient builds the client before any subclass body runs.
 */
public abstract class OkAsyncQuery extends OkMethods {

    /**
     * Nominatim's usage policy turns away the stock agents of HTTP libraries, so requests to the
     * third-party geocoders name the application instead.
     */
    private static final String USER_AGENT = "org.ta.easy";

    public OkAsyncQuery() {  }

    protected void getQuery(String url) {
        enqueue(url, false, mClient);
    }

    protected void getQuery(Uri uri) {
        // Uri.toString gives the encoded form, which Request.Builder.url parses again.
        getQuery(uri.toString());
    }

    /**
     * Used for the third-party reverse geocoders; true adds the application's User-Agent.
     */
    protected void getQuery(String url, boolean userAgent) {
        enqueue(url, userAgent, mClient);
    }

    protected void getQuery(String url, Config config) {
        enqueue(url, false, getClient(config));
    }

    protected void getQuery(Uri uri, Config config) {
        getQuery(uri.toString(), config);
    }

    /**
     * A client with the config's limits. It is derived from the shared one, so both use the same
     * connection pool.
     */
    private OkHttpClient getClient(Config config) {
        // The one value goes to all three limits: LONG gives 60 s to connect, 60 s to write and 60
        // s to read.
        int seconds = config.getTimeout().getSeconds();
        return mClient.newBuilder()
                .connectTimeout(seconds, TimeUnit.SECONDS)
                .writeTimeout(seconds, TimeUnit.SECONDS)
                .readTimeout(seconds, TimeUnit.SECONDS)
                .build();
    }

    private void enqueue(String url, boolean userAgent, OkHttpClient client) {
        // A string that is not an http or https URL makes url throw IllegalArgumentException here,
        // before anything is sent.
        Request.Builder builder = new Request.Builder().url(url);

        // headers replaces every header on the builder. The header call below replaces only its
        // own name, so this User-Agent wins over one set by the subclass.
        if (getHeaders() != null)
            builder.headers(getHeaders());
        if (userAgent)
            builder.header("User-Agent", USER_AGENT);

        // A multipart file takes precedence over a JSON, form or text body; with neither the
        // request is a GET. The body stays set, so a second send from the same instance posts
        // whatever was added last.
        RequestBody body = getMultipartBody() != null ? getMultipartBody().build() : getBody();
        if (body != null)
            builder.post(body);

        // Nothing here waits. The call returns at once, and this object, as the OkHttp Callback,
        // receives the response later.
        client.newCall(builder.build()).enqueue(this);
    }

    /**
     * Told once a query has finished, after its listener has been answered, on the main thread.
     */
    public interface OnFinallyQuery {
        void onFinish();
    }
}
