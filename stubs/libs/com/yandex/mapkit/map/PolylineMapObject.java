// Stand-in for Yandex MapKit's PolylineMapObject: a line drawn on the map. Written for this project
// from its call sites.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Polyline;

/**
 * A line with its stroke colour (black until set) and z-index.
 */
public final class PolylineMapObject extends MapObject {

    private final Polyline geometry;
    private int strokeColor = 0xff000000;
    private float zIndex;

    PolylineMapObject(Polyline geometry) {
        this.geometry = geometry;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }
}
