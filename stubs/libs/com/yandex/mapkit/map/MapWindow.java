// Stand-in for Yandex MapKit's MapWindow: the window a map is drawn in. Written for this project
// from its call sites; it is only handed on to MapKit.createUserLocationLayer.
package com.yandex.mapkit.map;

/**
 * The drawing window of a map view's map.
 */
public final class MapWindow {

    private final Map map;

    public MapWindow(Map map) {
        this.map = map;
    }
}
