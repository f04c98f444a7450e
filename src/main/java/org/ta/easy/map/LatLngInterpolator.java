package org.ta.easy.map;

import com.google.android.gms.maps.model.LatLng;

/**
 * Position between two points for a marker animation: fraction 0 gives a, 1 gives b.
 */
public interface LatLngInterpolator {

    /**
     * Neither implementation clamps fraction.
     */
    LatLng interpolate(float fraction, LatLng a, LatLng b);

    /**
     * Latitude and longitude each move in a straight line; the longitude goes the shorter way,
     * across the 180th meridian when that is shorter (from 179 to -179 passes 180, not 0).
     */
    class LinearFixed implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            double lat = (b.latitude - a.latitude) * fraction + a.latitude;
            double lngDelta = b.longitude - a.longitude;
            // Example: from 179 to -179 the delta is -358, which becomes +2. At fraction 0.5 the
            // longitude is 180, and a result past 180 is wrapped back into range by LatLng.
            if (Math.abs(lngDelta) > 180) {
                lngDelta -= Math.signum(lngDelta) * 360;
            }
            double lng = lngDelta * fraction + a.longitude;
            return new LatLng(lat, lng);
        }
    }

    /**
     * Along the great circle through both points (spherical linear interpolation of the two
     * positions as unit vectors).
     */
    class Spherical implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng from, LatLng to) {
            double fromLat = Math.toRadians(from.latitude);
            double fromLng = Math.toRadians(from.longitude);
            double toLat = Math.toRadians(to.latitude);
            double toLng = Math.toRadians(to.longitude);
            double angle = angleBetween(fromLat, fromLng, toLat, toLng);
            double sinAngle = Math.sin(angle);
            // The same point, or points too close to tell apart: no path to follow.
            if (sinAngle < 1E-6) {
                return from;
            }
            // Spherical interpolation weights: at fraction 0, a is 1 and b is 0; at fraction 1,
            // the reverse.
            double a = Math.sin((1 - fraction) * angle) / sinAngle;
            double b = Math.sin(fraction * angle) / sinAngle;
            double x = a * Math.cos(fromLat) * Math.cos(fromLng) + b * Math.cos(toLat) * Math.cos(toLng);
            double y = a * Math.cos(fromLat) * Math.sin(fromLng) + b * Math.cos(toLat) * Math.sin(toLng);
            double z = a * Math.sin(fromLat) + b * Math.sin(toLat);
            // The vector is not normalised first, because atan2 depends only on the ratio of its
            // parts.
            double lat = Math.atan2(z, Math.sqrt(x * x + y * y));
            double lng = Math.atan2(y, x);
            return new LatLng(Math.toDegrees(lat), Math.toDegrees(lng));
        }

        /**
         * Central angle between two points in radians (haversine formula).
         */
        private double angleBetween(double fromLat, double fromLng, double toLat, double toLng) {
            double sinHalfLat = Math.sin((fromLat - toLat) / 2);
            double sinHalfLng = Math.sin((fromLng - toLng) / 2);
            return 2 * Math.asin(Math.sqrt(sinHalfLat * sinHalfLat
                    + Math.cos(fromLat) * Math.cos(toLat) * sinHalfLng * sinHalfLng));
        }
    }
}
