// Stand-in for Google Play services' Polyline: a handle to a line on the map. Written for this
// project from its call sites.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A line added with GoogleMap.addPolyline; it keeps a copy of the options' points. Black and at
 * z-index 0 until set.
 */
public final class Polyline {

    private final List<LatLng> points;
    private int color = 0xff000000;
    private float zIndex;

    /**
     * Made by GoogleMap.addPolyline, which copies the options.
     */
    public Polyline(PolylineOptions options) {
        points = new ArrayList<>(options.points);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }
}
