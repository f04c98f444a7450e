// Stand-in for Yandex MapKit's RotationType: whether a placemark's icon turns with its direction.
// Written for this project from its call sites.
package com.yandex.mapkit.map;

/**
 * Icon rotation of a placemark.
 */
public enum RotationType {
    NO_ROTATION,
    ROTATE
}
