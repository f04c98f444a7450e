// Stand-in for Yandex MapKit's CameraListener: told of camera changes. Written for this project
// from its call sites.
package com.yandex.mapkit.map;

/**
 * Receives camera changes on the main thread; finished is true for the last report of a move.
 */
public interface CameraListener {

    void onCameraPositionChanged(Map map, CameraPosition cameraPosition, CameraUpdateSource cameraUpdateSource,
                                 boolean finished);
}
