package org.ta.easy.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks the connection in two steps: whether the device has an active network at all, then
 * whether the company-list host actually answers. Both answers arrive on the main thread.
 */
public class CheckNetwork {

    /**
     * The host the app loads its company list from; any HTTP reply from it counts as internet.
     */
    private static final String CHECK_URL = "https://dispatch.example/";
    private static final int TIMEOUT = 5000;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public CheckNetwork(Context context) {
        mContext = context;
    }

    /**
     * Without an active network only onNetwork(false) is reported. With one, onNetwork(true) is
     * followed by onInternet with the result of a request to the host, made on a worker thread.
     * The flag is not read.
     */
    public void isNetworkAvailable(boolean flag, final OnCheckNetwork callback) {
        ConnectivityManager manager =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            callback.onNetwork(false);
            return;
        }
        callback.onNetwork(true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean reachable = isReachable();
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onInternet(reachable);
                    }
                });
            }
        }).start();
    }

    private boolean isReachable() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(CHECK_URL).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setUseCaches(false);
            connection.getResponseCode();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    public interface OnCheckNetwork {
        void onNetwork(boolean success);
        void onInternet(boolean success);
    }
}
