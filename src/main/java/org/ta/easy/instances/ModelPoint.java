package org.ta.easy.instances;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

/**
 * A named place of the taxi service (a pickup point) near a queried map position. The id keys the
 * point's marker; the distance is measured from the queried position.
 */
public class ModelPoint {

    private int _id;
    private String _name;
    private LatLng _latLng;
    private int _distanceInMeter;

    /**
     * Reads "id", "name", "lat" and "lng"; the distance is computed from center. A point without
     * coordinates keeps a null position and counts as empty.
     */
    public ModelPoint(JSONObject item, LatLng center) {
        // A missing id reads as 0.
        _id = item.optInt("id");
        // A missing name reads as "".
        _name = item.optString("name");
        // Both keys must be present; a point with only one coordinate gets no position and keeps a
        // distance of 0.
        if (item.has("lat") && item.has("lng")) {
            _latLng = new LatLng(item.optDouble("lat", 0), item.optDouble("lng", 0));
            float[] results = new float[1];
            // center must be non-null. results[0] receives the distance in metres.
            Location.distanceBetween(center.latitude, center.longitude, _latLng.latitude, _latLng.longitude, results);
            // Rounded to whole metres: 152.6 m gives 153.
            _distanceInMeter = Math.round(results[0]);
        }
    }

    public int getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public LatLng getLatLng() {
        return _latLng;
    }

    public int getDistanceInMeter() {
        return _distanceInMeter;
    }

    /**
     * True when there is no position or no name to show for it.
     */
    public boolean isEmpty() {
        // A name of only spaces also counts as empty.
        return _latLng == null || _name == null || _name.trim().isEmpty();
    }
}
