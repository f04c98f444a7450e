// Stand-in for Yandex MapKit's geometry Point: a position in degrees. Written for this project from
// its call sites.
package com.yandex.mapkit.geometry;

/**
 * A latitude/longitude pair; any doubles are kept as given.
 */
public final class Point {

    private final double latitude;
    private final double longitude;

    public Point(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
