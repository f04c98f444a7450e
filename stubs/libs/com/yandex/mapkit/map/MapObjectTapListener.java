// Stand-in for Yandex MapKit's MapObjectTapListener: told of taps on a map object. Written for this
// project from its call sites.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;

/**
 * Receives a tap on an object; returns true when it handled the tap.
 */
public interface MapObjectTapListener {

    boolean onMapObjectTap(MapObject mapObject, Point point);
}
