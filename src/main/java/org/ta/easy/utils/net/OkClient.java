/*
 * Gives each subclass instance its own OkHttpClient through the package-visible mClient field. The
 * client uses 10-second connect, write and read timeouts and does not retry after a connection
 * failure.
 */
package org.ta.easy.utils.net;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

abstract class OkClient extends CertUtils{

    OkHttpClient mClient;

    private static final int CONNECT_TIMEOUT_LONG = 60;
    private static final int WRITE_TIMEOUT_LONG = 60;
    private static final int READ_TIMEOUT_LONG = 60;


    private static final int CONNECT_TIMEOUT_SHORT = 10;
    private static final int WRITE_TIMEOUT_SHORT = 10;
    private static final int READ_TIMEOUT_SHORT = 10;

    public OkClient() {

        // The client is built per instance, so each request object gets its own connection pool.
        mClient = new OkHttpClient.Builder()
                .retryOnConnectionFailure(false)
                .connectTimeout(CONNECT_TIMEOUT_SHORT, TimeUnit.SECONDS)
                .writeTimeout(WRITE_TIMEOUT_SHORT,  TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT_SHORT,  TimeUnit.SECONDS)
                .build();

    }

}
