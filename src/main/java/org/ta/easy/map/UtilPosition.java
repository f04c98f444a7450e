package org.ta.easy.map;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

/**
 * Headings between two map points for marker rotation, in degrees clockwise from north, from 0
 * up to 360. Equal points give 0.
 */
public class UtilPosition {

    /**
     * Initial great-circle bearing from the first point to the second.
     */
    public static double calculateBearing(LatLng from, LatLng to) {
        double lat1 = Math.toRadians(from.latitude);
        double lat2 = Math.toRadians(to.latitude);
        double dLng = Math.toRadians(to.longitude - from.longitude);
        double y = Math.sin(dLng) * Math.cos(lat2);
        // atan2 gives -180 to 180. For example, due west is -90, which normalize turns into 270.
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
        return normalize(Math.toDegrees(Math.atan2(y, x)));
    }

    /**
     * Bearing as android.location.Location works it out on the WGS84 ellipsoid.
     */
    public static float bearingTo(LatLng from, LatLng to) {
        float[] results = new float[2];
        // results[1] is the initial bearing, from -180 to 180. The array needs at least two
        // places.
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
        return (float) normalize(results[1]);
    }

    /**
     * Flat approximation for the short steps of a marker animation: the longitude difference is
     * shrunk by the cosine of the latitude, then the angle is taken on the plane.
     */
    public static float getBearing(LatLng from, LatLng to) {
        double dLat = to.latitude - from.latitude;
        // The cosine of the mean latitude. At 60 degrees, one degree of longitude counts as half a
        // degree of latitude.
        double dLng = (to.longitude - from.longitude)
                * Math.cos(Math.toRadians((from.latitude + to.latitude) / 2));
        return (float) normalize(Math.toDegrees(Math.atan2(dLng, dLat)));
    }

    private static double normalize(double degrees) {
        // Covers inputs from -360 up. Java's % keeps the sign of the left operand, so anything
        // lower would stay negative. The inputs here are all between -180 and 180.
        return (degrees + 360) % 360;
    }
}
