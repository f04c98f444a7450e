// Stand-in for Yandex MapKit's MapKit: the kit's lifecycle and layers. Written for this project
// from its call sites.
package com.yandex.mapkit;

import com.yandex.mapkit.map.MapWindow;
import com.yandex.mapkit.user_location.UserLocationLayer;

/**
 * The kit, started and stopped with the screens that show a map; stop then start again is allowed.
 */
public final class MapKit {

    private boolean started;

    MapKit() {
    }

    public void onStart() {
        started = true;
    }

    public void onStop() {
        started = false;
    }

    public UserLocationLayer createUserLocationLayer(MapWindow mapWindow) {
        return new UserLocationLayer(mapWindow);
    }
}
