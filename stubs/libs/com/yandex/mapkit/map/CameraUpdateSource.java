// Stand-in for Yandex MapKit's CameraUpdateSource: what moved a map camera. Written for this
// project from its call sites.
package com.yandex.mapkit.map;

/**
 * The user's gestures or the application's own move.
 */
public enum CameraUpdateSource {
    GESTURES,
    APPLICATION
}
