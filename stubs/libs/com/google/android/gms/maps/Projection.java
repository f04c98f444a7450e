// Stand-in for Google Play services' Projection: converts between map positions and screen
// pixels. Written for this project from its call sites.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * A snapshot of the camera taken by GoogleMap.getProjection(): the camera target sits at the centre
 * of the map view, and a degree spans 256 * 2^zoom / 360 pixels on both axes (x east, y south).
 */
public final class Projection {

    private final LatLng centre;
    private final double pixelsPerDegree;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.centre = camera.target;
        this.pixelsPerDegree = pixelsPerDegree(camera.zoom);
        this.width = width;
        this.height = height;
    }

    static double pixelsPerDegree(double zoom) {
        return 256 * Math.pow(2, zoom) / 360;
    }

    /**
     * The zoom at which a span of degrees fills the given pixels.
     */
    static double zoomToFit(double spanDegrees, int pixels) {
        return Math.log(pixels * 360 / (256 * spanDegrees)) / Math.log(2);
    }

    public Point toScreenLocation(LatLng location) {
        // Ignores tilt and bearing and scales latitude linearly, unlike the real map's Mercator
        // projection.
        return new Point(
                (int) Math.round(width / 2.0 + (location.longitude - centre.longitude) * pixelsPerDegree),
                (int) Math.round(height / 2.0 - (location.latitude - centre.latitude) * pixelsPerDegree));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(
                centre.latitude - (point.y - height / 2.0) / pixelsPerDegree,
                centre.longitude + (point.x - width / 2.0) / pixelsPerDegree);
    }
}
