// Stand-in for Yandex MapKit's MapObject: anything placed on a map. Written for this project from
// its call sites.
package com.yandex.mapkit.map;

/**
 * An object on the map: a placemark, a line or a collection of objects.
 */
public abstract class MapObject {

    MapObject() {
    }
}
