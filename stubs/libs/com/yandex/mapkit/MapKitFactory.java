// Stand-in for Yandex MapKit's MapKitFactory: sets up the kit. Written for this project from its
// call sites.
package com.yandex.mapkit;

import android.content.Context;

/**
 * Holds the API key and the one MapKit; initialize may run any number of times.
 */
public final class MapKitFactory {

    private static String apiKey;
    private static MapKit instance;

    private MapKitFactory() {
    }

    public static void setApiKey(String key) {
        // Stored only; the stub never checks the key.
        apiKey = key;
    }

    public static void initialize(Context context) {
        if (instance == null) {
            instance = new MapKit();
        }
    }

    /**
     * The kit; made here if initialize has not run yet.
     */
    public static MapKit getInstance() {
        if (instance == null) {
            instance = new MapKit();
        }
        return instance;
    }
}
