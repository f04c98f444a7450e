package org.ta.easy.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Checks the connection in two steps: whether the device has an active network at all, then
 * whether that network is connected. Both answers arrive on the calling (main) thread.
 */
public class CheckNetwork {

    private final Context mContext;

    public CheckNetwork(Context context) {
        mContext = context;
    }

    /**
     * Without an active network only onNetwork(false) is reported. With one, onNetwork(true) is
     * followed by onInternet with whether it is connected (not still connecting or cut off). The
     * flag is not read.
     */
    public void isNetworkAvailable(boolean flag, final OnCheckNetwork callback) {
        ConnectivityManager manager =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager, the device is treated as having no network.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        if (info == null) {
            // onInternet is never called in this case, so callers must not wait for it.
            callback.onNetwork(false);
            return;
        }
        callback.onNetwork(true);
        // isConnected is false while the network is still connecting or is cut off. A true value
        // does not prove a server can be reached.
        callback.onInternet(info.isConnected());
    }

    public interface OnCheckNetwork {
        void onNetwork(boolean success);
        void onInternet(boolean success);
    }
}
