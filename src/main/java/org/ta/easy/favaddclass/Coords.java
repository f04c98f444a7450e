/*
 * Gson reads and writes this position by its JSON keys. Both values are boxed, so either one stays
 * null when its key is absent.
 */
package org.ta.easy.favaddclass;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a WGS84 position, {"lat":..,"lng":..}.
 */
public class Coords {

    /**
     * Null, not 0, when the JSON has no lat.
     */
    @SerializedName("lat")
    @Expose
    private Double lat;
    @SerializedName("lng")
    @Expose
    private Double lng;

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLng() {
        return lng;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }
}
