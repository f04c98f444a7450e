package org.ta.easy.queries.newgeo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the new-theme reverse-geocode reply, {"api":..,"map_reverse_geocode_v2":..}.
 * A null address means nothing was found at the point.
 */
public class NewGeocode {

    /**
     * Kept only so Gson can fill it. It has a setter but no getter.
     */
    @SerializedName("api")
    @Expose
    private String api;
    @SerializedName("map_reverse_geocode_v2")
    @Expose
    private MapReverseGeocodeV2 mapReverseGeocodeV2;

    public void setApi(String api) {
        this.api = api;
    }

    /**
     * Null when nothing was found at the point, so check it before reading the address.
     */
    public MapReverseGeocodeV2 getMapReverseGeocodeV2() {
        return mapReverseGeocodeV2;
    }

    public void setMapReverseGeocodeV2(MapReverseGeocodeV2 mapReverseGeocodeV2) {
        this.mapReverseGeocodeV2 = mapReverseGeocodeV2;
    }
}
